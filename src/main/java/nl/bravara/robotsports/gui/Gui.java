/*
 * Swing window that draws a GuiInput model and forwards user actions to listeners. setup builds a
 * frame with a PlayGround in the centre and a control panel below it holding Start, Stop, Exit and
 * two combo boxes. Button and combo events come back to actionPerformed, which toggles the enabled
 * state of the controls and calls the GuiListener. Mouse clicks on the field are converted by
 * PlayGround into field coordinates and passed to the TargetListener. refresh works only after
 * setup has created the PlayGround, and the GuiListener must be set before any control is used.
 */
package nl.bravara.robotsports.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;

public class Gui implements ActionListener {

    private static final Logger LOG = Logger.getLogger(Gui.class.getName());

    /**
     * Created in setup; refresh and the click handler both dereference it.
     */
    private PlayGround playGround;

    /**
     * Receives start, stop, exit and selection events. It is not null-checked, so an event that
     * arrives while it is unset throws a NullPointerException.
     */
    private GuiListener guiListener;
    /**
     * Optional: mouse clicks are ignored while it is null.
     */
    private TargetListener targetListener;

    private JButton btnStart;
    private JButton btnStop;
    /**
     * Raw JComboBox holding String items; actionPerformed lowercases the selected item before
     * passing it on.
     */
    private JComboBox comboBehaviour;
    private JComboBox comboController;

    /**
     * Demo entry point: one robot, one obstacle and one ball built with the float constructor,
     * plus an empty path, shown with exit-on-close. Only exit is overridden; every other event
     * falls through to GuiAdapter's empty methods.
     */
    public static void main(String[] args) {
        Gui gui = new Gui();
        gui.setup(
                new Gui.GuiInputImpl(
                        Arrays.<WObject>asList(new WObjectImpl(1, 6f, 0.08f, 0.0f, 0f, 0f, 0, 0.61f, 1f)),
                        Arrays.<WObject>asList(new WObjectImpl(2, -4f, 2f, 0.0f, 0f, 0f, 0, 0f, 1f)),
                        Arrays.<WObject>asList(new WObjectImpl(3, -1.66f, 5.15f, 0.0f, 0f, 0f, 0, 0f, 1f)),
                        Arrays.asList(new WPosition[0])
                ), true
        );

        gui.setGuiListener(new GuiAdapter() {
            @Override
            public void exit() {
                System.exit(0);
            }
        });
        gui.refresh();
    }

    /**
     * Forwards to the PlayGround, so setup must already have run.
     */
    public void refresh() {
        this.playGround.refresh();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // These strings match the button labels, because a JButton's action command defaults to
        // its text.
        if ("Start".equals(e.getActionCommand())) {
            // Start disables itself and both combos so the behaviour and controller cannot change
            // while running; Stop restores the original state.
            btnStart.setEnabled(false);
            btnStop.setEnabled(true);
            comboBehaviour.setEnabled(false);
            comboController.setEnabled(false);
            guiListener.start();
        } else if ("Stop".equals(e.getActionCommand())) {
            btnStart.setEnabled(true);
            btnStop.setEnabled(false);
            comboBehaviour.setEnabled(true);
            comboController.setEnabled(true);
            guiListener.stop();
        } else if ("Exit".equals(e.getActionCommand())) {
            // Exit only notifies the listener; ending the program is left to it, as main does with
            // System.exit.
            guiListener.exit();
        } else if (e.getSource() == comboBehaviour) {
            guiListener.setBehaviour(comboBehaviour.getSelectedItem().toString().toLowerCase());
        } else if (e.getSource() == comboController) {
            guiListener.setController(comboController.getSelectedItem().toString().toLowerCase());
        }
    }

    /**
     * When exitOnClose is true, closing the window ends the JVM. Otherwise the JFrame default
     * applies, which only hides the window.
     */
    public void setup(GuiInput model, boolean exitOnClose) {

        GraphicsEnvironment graphEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice graphDevice = graphEnv.getDefaultScreenDevice();
        GraphicsConfiguration graphicConf = graphDevice.getDefaultConfiguration();
        JFrame jFrame = new JFrame(graphicConf);
        if (exitOnClose) {
            jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }
        jFrame.setTitle("Robocup");
        // The window is placed at (50,50) and sized 640 by 480 pixels. The PlayGround is given the
        // same size, but BorderLayout resizes it to fill the centre region.
        jFrame.setBounds(50, 50, 640, 480);

        this.playGround = new PlayGround(model);
        this.playGround.setBounds(new Rectangle(640, 480));
        this.playGround.setSize(640, 480);
        this.playGround.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (targetListener == null) {
                    return;
                }
                // Both conversions receive the click's x and y pixel values.
                double x = playGround.windowToFieldX(me.getX(), me.getY());
                double y = playGround.windowToFieldY(me.getX(), me.getY());
                // The guard avoids building the argument array when FINE logging is off.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Mouse clicked at position: x=[{0}], y=[{1}]", new Object[]{x, y});
                }

                targetListener.mouseClick(x, y);
            }
        });

        BorderLayout bl = new BorderLayout();
        Container container = jFrame.getContentPane();
        container.setLayout(bl);
        container.add(this.playGround, BorderLayout.CENTER);
        // Building the control panel also assigns the button and combo fields that actionPerformed
        // reads, so events can only arrive after this line.
        container.add(createControlPanel(), BorderLayout.SOUTH);

        jFrame.setVisible(true);
    }

    public void setGuiListener(GuiListener aListener) {
        this.guiListener = aListener;
    }

    public void setTargetListener(TargetListener aListener) {
        this.targetListener = aListener;
    }

    /**
     * Start begins enabled and Stop disabled, which is the same state the Stop branch restores.
     * Exit is kept in no field because actionPerformed recognises it by its command alone.
     */
    private JPanel createControlPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        btnStart = createButton("Start", true);
        btnStop = createButton("Stop", false);
        comboBehaviour = createComboBox(new String[]{"Keeper", "User"});

        comboController = createComboBox(new String[]{
                "Basic", "Step", "Sequencer",
                "SetPoint",
                "TrackBall",
                "FaceBall",
                "TrackFaceBall",
                "InterceptBall"});

        panel.add(this.btnStart);
        panel.add(this.btnStop);
        panel.add(this.comboBehaviour);
        panel.add(this.comboController);
        panel.add(createButton("Exit", true));
        return panel;
    }

    /**
     * Every button reports to this Gui, so its label also serves as the command checked in
     * actionPerformed; renaming a label requires updating that check.
     */
    private JButton createButton(String aName, boolean anEnabled) {
        JButton btn = new JButton(aName);
        btn.addActionListener(this);
        btn.setEnabled(anEnabled);
        return btn;
    }

    private JComboBox createComboBox(final String[] values) {
        JComboBox combo = new JComboBox(values);
        // Index 0 is selected before the listener is attached, so the listener is not told the
        // initial choice until the user changes the selection.
        combo.setSelectedIndex(0);
        combo.addActionListener(this);
        return combo;
    }

    /**
     * Fixed model backed by the lists passed to its constructor.
     */
    static class GuiInputImpl implements GuiInput {

        private List<WObject> robots;
        private List<WObject> obstacles;
        private List<WObject> balls;
        private List<WPosition> path;

        public GuiInputImpl(List<WObject> robots, List<WObject> obstacles, List<WObject> balls, List<WPosition> path) {
            this.robots = robots;
            this.obstacles = obstacles;
            this.balls = balls;
            this.path = path;
        }

        @Override
        public List<WObject> getRobots() {
            return this.robots;
        }

        @Override
        public List<WObject> getObstacles() {
            return this.obstacles;
        }

        @Override
        public List<WObject> getBalls() {
            return this.balls;
        }

        @Override
        public List<List<WPosition>> getPaths() {
            // A new outer list is built on each call and holds the same single path list. An empty
            // path still yields one entry, so main's empty path produces a list of size 1.
            ArrayList<List<WPosition>> result = new ArrayList<List<WPosition>> ();
            result.add(this.path);
            return result;
        }
    }
}
