/*
 * Builds a new converter for the requested type on every call, so no converter instance is shared
 * between callers.
 */
package nl.bravara.robotsports.r2r;

public class ConverterFactory {

	public enum Type {
		DEFAULT, EXTENDED
	}

	public Converter getConverter(Type type) {

		switch (type) {
		case DEFAULT:
			return new ConverterDefault();
		case EXTENDED:
			return new ConverterExtended();
		default:
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}
}
