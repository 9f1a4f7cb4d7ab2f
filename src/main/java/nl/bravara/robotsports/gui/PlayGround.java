/*
 * Paints a scaled top view of the field from the model on every repaint: the white markings first,
 * then yellow paths, black obstacles, cyan robots with a blue heading line, and orange balls last,
 * so later kinds cover earlier ones. Every field point passes through scale() and the toWindow
 * pair, which swap axes so field y runs right and field x runs down, while the windowToField pair
 * inverts that for window positions. The field sizes are read once at construction, so only the
 * component size changes the scale. refresh just schedules a repaint, and the drawing happens in
 * paintComponent.
 */
package nl.bravara.robotsports.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JPanel;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WPosition;

/**
 * Draws the field and the model on it, the field lengthwise across the window:
 * field y runs to the right, field x downwards, the centre of the field in the
 * centre of the component.
 */
public class PlayGround extends JPanel {

    /**
     * Pixels left clear on every side when the field is fitted into the component.
     */
    private static final int MARGIN = 20;
    /**
     * Radii are in field units and pass through circle, so they grow and shrink with the window.
     */
    private static final double ROBOT_RADIUS = 0.25;
    private static final double BALL_RADIUS = 0.11;

    private final GuiInput model;
    private final double fieldWidth;
    private final double fieldLength;
    private final double keeperZoneWidth;
    private final double keeperZoneLength;
    private final double midCircleRadius;

    public PlayGround(GuiInput model) {
        this.model = model;
        GlobalConfig config = new GlobalConfig();
        this.fieldWidth = config.getDouble(GlobalConfig.FIELD_WIDTH);
        this.fieldLength = config.getDouble(GlobalConfig.FIELD_LENGTH);
        this.keeperZoneWidth = config.getDouble(GlobalConfig.KEEPER_ZONE_WIDTH);
        this.keeperZoneLength = config.getDouble(GlobalConfig.KEEPER_ZONE_LENGTH);
        this.midCircleRadius = config.getDouble(GlobalConfig.MID_CIRCLE_RADIUS);
        setBackground(new Color(0, 128, 0));
    }

    public void refresh() {
        repaint();
    }

    /**
     * Inverts toWindowY: the row's offset from the centre, divided by the scale, gives field x, so
     * the window x is not used; with height 600 and scale 46.67, y = 400 gives 100 / 46.67 ≈ 2.14.
     */
    public double windowToFieldX(int x, int y) {
        return (y - getHeight() / 2.0) / scale();
    }

    public double windowToFieldY(int x, int y) {
        return (x - getWidth() / 2.0) / scale();
    }

    /**
     * Pixels per field unit, taking the smaller of the two fits so the whole field plus margins
     * fits; in a 1000 × 600 window with length 18 and width 12, 960 / 18 = 53.33 and 560 / 12 =
     * 46.67, so 46.67 is used.
     */
    private double scale() {
        return Math.min((getWidth() - 2 * MARGIN) / fieldLength, (getHeight() - 2 * MARGIN) / fieldWidth);
    }

    /**
     * Only fieldY sets the window column; fieldX is taken so that both converters are called with
     * the same pair.
     */
    private double toWindowX(double fieldX, double fieldY) {
        return getWidth() / 2.0 + fieldY * scale();
    }

    private double toWindowY(double fieldX, double fieldY) {
        return getHeight() / 2.0 + fieldX * scale();
    }

    /** A rectangle of the field: from (x, y), w along field x and l along field y. */
    private Rectangle2D rect(double x, double y, double w, double l) {
        // Field y maps to window x and field x to window y, so l becomes the pixel width and w the
        // pixel height, with (x, y) as the top-left corner because both axes grow right and down.
        return new Rectangle2D.Double(toWindowX(x, y), toWindowY(x, y), l * scale(), w * scale());
    }

    private Ellipse2D circle(double x, double y, double radius) {
        double r = radius * scale();
        return new Ellipse2D.Double(toWindowX(x, y) - r, toWindowY(x, y) - r, 2 * r, 2 * r);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Fills the green background set in the constructor, which clears the previous frame
        // before anything is drawn.
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(Color.WHITE);
        g.draw(rect(-fieldWidth / 2, -fieldLength / 2, fieldWidth, fieldLength));
        // The halfway line sits at field y = 0 and spans the full field width, so it is drawn
        // vertically through the centre.
        g.draw(new Line2D.Double(toWindowX(-fieldWidth / 2, 0), toWindowY(-fieldWidth / 2, 0),
                toWindowX(fieldWidth / 2, 0), toWindowY(fieldWidth / 2, 0)));
        g.draw(circle(0, 0, midCircleRadius));
        // There is one keeper zone at each end: this one starts at the −y goal line and the next
        // one ends at the +y goal line.
        g.draw(rect(-keeperZoneWidth / 2, -fieldLength / 2, keeperZoneWidth, keeperZoneLength));
        g.draw(rect(-keeperZoneWidth / 2, fieldLength / 2 - keeperZoneLength, keeperZoneWidth, keeperZoneLength));

        g.setColor(Color.YELLOW);
        for (List<WPosition> path : model.getPaths()) {
            Path2D line = new Path2D.Double();
            for (WPosition p : path) {
                // A new Path2D has no current point, so the first position starts the line and the
                // rest extend it; an empty path draws nothing.
                if (line.getCurrentPoint() == null) {
                    line.moveTo(toWindowX(p.getX(), p.getY()), toWindowY(p.getX(), p.getY()));
                } else {
                    line.lineTo(toWindowX(p.getX(), p.getY()), toWindowY(p.getX(), p.getY()));
                }
            }
            g.draw(line);
        }

        g.setColor(Color.BLACK);
        for (WObject o : model.getObstacles()) {
            g.fill(circle(o.getX(), o.getY(), ROBOT_RADIUS));
        }

        for (WObject o : model.getRobots()) {
            g.setColor(Color.CYAN);
            g.fill(circle(o.getX(), o.getY(), ROBOT_RADIUS));
            // Rz = 0 faces +y
            double headX = o.getX() - Math.sin(o.getRz()) * ROBOT_RADIUS;
            // With Rz = π/2 the head lands at (x − 0.25, y), one radius toward −x, which is upward
            // in the window.
            double headY = o.getY() + Math.cos(o.getRz()) * ROBOT_RADIUS;
            g.setColor(Color.BLUE);
            g.draw(new Line2D.Double(toWindowX(o.getX(), o.getY()), toWindowY(o.getX(), o.getY()),
                    toWindowX(headX, headY), toWindowY(headX, headY)));
        }

        g.setColor(Color.ORANGE);
        for (WObject o : model.getBalls()) {
            g.fill(circle(o.getX(), o.getY(), BALL_RADIUS));
        }
    }
}
