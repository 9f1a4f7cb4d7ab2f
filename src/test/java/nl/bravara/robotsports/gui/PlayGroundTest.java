/*
 * Paints a PlayGround holding a single ball into an off-screen 640x480 image and finds the ball
 * from its orange pixels. It then maps the centre of those pixels back through windowToFieldX and
 * windowToFieldY and checks that this gives the ball's field position within 5 cm. Drawing and the
 * inverse transform are therefore checked against each other.
 */
package nl.bravara.robotsports.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;

public class PlayGroundTest {

    @Test
    public void clickOnADrawnBallGivesItsFieldPosition() {
        WObject ball = new WObjectImpl(1, -1.66f, 5.15f, 0f, 0f, 0f, 0f, 0f, 1f);
        PlayGround playGround = new PlayGround(new Gui.GuiInputImpl(Collections.<WObject>emptyList(),
                Collections.<WObject>emptyList(), Arrays.asList(ball), Collections.<WPosition>emptyList()));
        playGround.setSize(640, 480);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        playGround.paint(g);
        g.dispose();

        // the centre of the ball's pixels
        long sumX = 0;
        long sumY = 0;
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == Color.ORANGE.getRGB()) {
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        assertTrue(count > 0);
        int x = Math.round((float) sumX / count);
        int y = Math.round((float) sumY / count);
        assertEquals(-1.66, playGround.windowToFieldX(x, y), 0.05);
        assertEquals(5.15, playGround.windowToFieldY(x, y), 0.05);
    }
}
