package com.ibm.coderallyplugin.view.race;

import com.ibm.coderally.util.json.PlayerJson;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.TrackJson;
import com.ibm.coderallyplugin.view.Races;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * The game frame while racing.
 */
public class DisplayFrame extends JFrame {
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
            + "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
            + "conditions in the IBM International License Agreement for non warranted IBM\n"
            + "software (ILA).\n" + "\n" + "Code Rally\n" + "\n"
            + "\u00A9 Copyright IBM Corporation 2012, 2014.\n" + "\n"
            + "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
            + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
            + "From the ILA for non warranted IBM software:\n" + "\n"
            + "SOURCE COMPONENTS AND SAMPLE MATERIALS\n" + "\n"
            + "The Program may include some components in source code form (\"Source\n"
            + "Components\") and other materials identified as Sample Materials. Licensee\n"
            + "may copy and modify Source Components and Sample Materials for internal use\n"
            + "only provided such use is within the limits of the license rights under this\n"
            + "Agreement, provided however that Licensee may not alter or delete any\n"
            + "copyright information or notices contained in the Source Components or Sample\n"
            + "Materials. IBM provides the Source Components and Sample Materials without\n"
            + "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
            + "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
            + "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
            + "AND FITNESS FOR A PARTICULAR PURPOSE.\n" + "\n"
            + "PROHIBITED USES\n" + "\n"
            + "Licensee may not use or authorize others to use the Program or any part of\n"
            + "the Program, alone or in combination with other products, in support of any\n"
            + "of the following High Risk Activities: design, construction, control, or\n"
            + "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
            + "systems, weapons systems, or aircraft navigation or communications, or any\n"
            + "other activity where program failure could give rise to a material threat of\n"
            + "death or serious personal injury.\n";

    private static final boolean DEBUG = false;

    // Hold the statistics for the race
    public static class RaceStatistics implements Comparable<RaceStatistics> {
        private final String name;
        private final int place;
        private final long time;

        public RaceStatistics(final String name, final int place,
                final long time) {
            this.name = name;
            this.place = place;
            this.time = time;
        }

        /**
         * Orders by finishing place, ascending. A place of 0 or less is treated as
         * Integer.MAX_VALUE, so racers without a place sort after all placed ones. Name and time
         * are ignored, so equal places compare as 0.
         */
        public int compareTo(RaceStatistics o) {
            int ourPlace = place > 0 ? place : Integer.MAX_VALUE;
            int theirPlace = o.place > 0 ? o.place : Integer.MAX_VALUE;

            if (ourPlace > theirPlace) {
                return 1;
            } else if (ourPlace == theirPlace) {
                return 0;
            } else {
                return -1;
            }
        }

        public String getName() {
            return name;
        }

        public int getPlace() {
            return place;
        }

        public long getTime() {
            return time;
        }
    }

    private static final Logger log = Logger.getLogger("coderally");

    private static final long serialVersionUID = 1L;

    // The frame settings for window, background and minimap.
    private int RESULTS_WIDTH;
    private int MINIMAP_SIZE;
    private int MINIMAP_CAR_SIZE;
    // dimensions of the original video
    private final int ORIGINAL_IMG_WIDTH;
    private final int ORIGINAL_IMG_HEIGHT;
    private final double ASPECT_RATIO;
    // current dimensions
    private int CURRENT_IMG_WIDTH;
    private int CURRENT_IMG_HEIGHT;
    // frame dimensions
    private int CURRENT_WINDOW_WIDTH;
    private int CURRENT_WINDOW_HEIGHT;

    // Scalability dimension of the play button
    private int playMinX;
    private int playMaxX;
    private int playMinY;
    private int playMaxY;
    // Click listener dimension of the play button
    private int playMinXListener;
    private int playMaxXListener;
    private int playMinYListener;
    private int playMaxYListener;

    // Scalability/resizing settings
    private double videoScale = 1.0;
    private double videoScaleOld = 1.1;

    // The checkpoints of the track
    private final VideoCreator.CheckPoint[] points;

    // tracks mouse motion to fade the playback controls
    private final ViewMotionListener mouse;

    // current position within the lerp
    private int lerpFrame = 0;
    // pause the game
    private boolean paused = false;

    // define fonts
    private final Font arial = new Font("arial", Font.BOLD, 12);
    private final Font arialMedium = new Font("arial", Font.BOLD, 14);
    private final Font arialLarge = new Font("arial", Font.BOLD, 16);

    // is the race over?
    private boolean raceOver = false;

    // is the current game in spectator mode
    private boolean spectatorMode = false;

    // list of results for this race
    private final List<RaceStatistics> results = new ArrayList<RaceStatistics>();

    private final int widthOffset = 16; // frame width
    private final int heightOffset = 38; // frame height

    private TrackJson track;
    private final int raceId;

    // current frame being sent to the screen
    private final Object frameLock = new Object();
    Frame currentFrame;
    Frame prevFrame;
    Image renderBuffer;

    long lastFrameRenderCompleted = -1;
    long lastRenderedFrameNum = -1;
    long currRenderedFrameNum = -1;

    private final int TOTAL_DAMAGE = 100;
    /**
     * The number of interpolation steps between two simulation frames. It is used as a divisor in
     * every blend.
     */
    long LERP_AMOUNT;

    public void setLerpAmount(long lerpAmount) {
        this.LERP_AMOUNT = lerpAmount;
    }

    boolean displayDamage = false;

    // below is the color scheme
    private final Color[] DAMAGE_COLORS;

    /**
     * Creates a new DisplayFrame used for visualization of a game / race.
     *
     * @param race						the data structure for the race
     * @param points					the checkpoints of the track
     * @param width						the width of the frame
     * @param height					the height of the frame
     * @param enterSpectatorMode		flag for spectator mode
     * @param lerpAmount				the number of lerp steps between frames
     */
    public DisplayFrame(final RaceJson race, final VideoCreator.CheckPoint[] points,
            final int width, final int height,
            final boolean enterSpectatorMode, final long lerpAmount) {
        this.LERP_AMOUNT = lerpAmount;
        this.track = race.getTrack();

        this.ORIGINAL_IMG_WIDTH = width;
        this.ORIGINAL_IMG_HEIGHT = height;

        this.CURRENT_IMG_WIDTH = width;
        this.CURRENT_IMG_HEIGHT = height;

        this.CURRENT_WINDOW_WIDTH = width + widthOffset;
        this.CURRENT_WINDOW_HEIGHT = height + heightOffset;

        this.RESULTS_WIDTH = 250;
        this.MINIMAP_SIZE = 256;
        this.MINIMAP_CAR_SIZE = 16;

        ASPECT_RATIO = (double) ORIGINAL_IMG_WIDTH / ORIGINAL_IMG_HEIGHT;

        spectatorMode = enterSpectatorMode;

        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.points = points;

        // Players, results and race times are parallel arrays indexed by player. Each must have at
        // least as many entries as there are players.
        for (int i = 0; i < race.getPlayers().size(); i++) {
            final PlayerJson p = race.getPlayers().get(i);

            final int place = race.getResults()[i].getPlace();

            final long time = race.getRaceTimes()[i];

            results.add(new RaceStatistics(p.getName(), place, time));
        }

        // Sorted by place so the results box and getResults list the winner first, with unplaced
        // racers last.
        Collections.sort(results);

        // position the window on screen
        int xLocation = (int) (screen.getWidth() - CURRENT_WINDOW_WIDTH) / 3;
        int yLocation = (int) (screen.getHeight() - CURRENT_WINDOW_HEIGHT) / 3;

        setLocation(xLocation, yLocation);

        // The window is too big for the screen. Shrink it to 80% of the largest fit along the
        // tighter axis, keeping the aspect ratio. For example, a 2000x1000 image on a 1600x1200
        // screen gives widthRatio 0.8 and a 1280x640 window.
        if ((CURRENT_WINDOW_WIDTH > (int) screen.getWidth())
                || (CURRENT_WINDOW_HEIGHT > (int) screen.getHeight())) {

            final double widthRatio = screen.getWidth() / ORIGINAL_IMG_WIDTH;

            final double heightRatio = screen.getHeight() / ORIGINAL_IMG_HEIGHT;

            if (widthRatio < heightRatio) {
                CURRENT_WINDOW_WIDTH = (int) (ORIGINAL_IMG_WIDTH * widthRatio * .8);

                CURRENT_WINDOW_HEIGHT = (int) (ORIGINAL_IMG_HEIGHT * widthRatio * .8);

                CURRENT_IMG_WIDTH = CURRENT_WINDOW_WIDTH;

                CURRENT_IMG_HEIGHT = (int) (CURRENT_IMG_WIDTH / ASPECT_RATIO);
            } else {

                CURRENT_WINDOW_WIDTH = (int) (ORIGINAL_IMG_WIDTH * heightRatio * .8);

                CURRENT_WINDOW_HEIGHT = (int) (ORIGINAL_IMG_HEIGHT * heightRatio * .8);

                CURRENT_IMG_HEIGHT = CURRENT_WINDOW_HEIGHT;

                CURRENT_IMG_WIDTH = (int) (CURRENT_IMG_HEIGHT * ASPECT_RATIO);
            }

            // position the window on screen
            xLocation = (int) (screen.getWidth() - CURRENT_WINDOW_WIDTH) / 3;
            yLocation = (int) (screen.getHeight() - CURRENT_WINDOW_HEIGHT) / 3;

            setLocation(xLocation, yLocation);
        }

        try {

            // use the look and feel of the current system being run
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception e) {
            log.log(Level.WARNING,
                    "Unable to set look and feel", e);
        }

        // make the frame resizable
        setResizable(true);

        // add the frame the game is to be displayed on.
        final TrackView view = new TrackView();
        if (!spectatorMode) {
            view.setPreferredSize(new Dimension(ORIGINAL_IMG_WIDTH,
                    ORIGINAL_IMG_HEIGHT));
        } else {
            final Dimension d = screen.getSize();
            view.setPreferredSize(d);
            // The spectator view fills the whole screen. The small negative offset pushes the
            // frame border just off screen.
            setLocation(-5, -5);
        }

        getContentPane().add(view);

        raceId = race.getId();

        // add motion listener
        mouse = new ViewMotionListener();
        view.addMouseMotionListener(mouse);

        // add click listener
        final ViewClickListener clickListener = new ViewClickListener(mouse);
        view.addMouseListener(clickListener);
        // Also registered on the frame itself, so clicks on the frame outside the view reach the
        // play button handler too.
        addMouseListener(clickListener);// play button

        // set the buttons
        playMinX = (int) ((CURRENT_IMG_WIDTH / 2.0) - 20);
        playMaxX = (int) ((CURRENT_IMG_WIDTH / 2.0) + 20);
        playMinY = CURRENT_IMG_HEIGHT - 80;
        playMaxY = CURRENT_IMG_HEIGHT - 40;

        playMinXListener = playMinX;
        playMaxXListener = playMaxX;
        playMinYListener = playMinY;
        playMaxYListener = playMaxY;

        // A normal replay starts paused and waits for the play button. Spectator mode starts
        // playing at once.
        paused = !spectatorMode;

        // set the size of the frame
        pack();

        // generate a range of colors, red to green, for damage display
        float startR = 190;
        float startG = 0;
        float startB = 0;

        DAMAGE_COLORS = new Color[TOTAL_DAMAGE];

        float endR = 0;
        float endG = 190;
        float endB = 0;

        // Builds 100 colours from red (190,0,0) at index 0 to nearly green at index 99. Index 50
        // is (95,95,0). The clamps keep the factors in 0..1, although x / 100 already stays inside
        // that range.
        for (int x = 0; x < TOTAL_DAMAGE; x++) {
            float endFactor = ((float) x) / (float) TOTAL_DAMAGE;
            float startFactor = 1 - endFactor;

            if (startFactor < 0) {
                startFactor = 0;
            }

            if (endFactor < 0) {
                endFactor = 0;
            }

            if (startFactor > 1) {
                startFactor = 1;
            }

            if (endFactor > 1) {
                endFactor = 1;
            }

            DAMAGE_COLORS[x] = new Color((int) (endR * endFactor + startR
                    * startFactor), (int) (endG * endFactor + startG
                    * startFactor), (int) (endB * endFactor + startB
                    * startFactor));
        }
    }

    /**
     * @return the lock guarding the frame state
     */
    public Object getFrameLock() {
        return frameLock;
    }

    /**
     * Returns the current frame being rendered to the screen.
     *
     * @return Frame
     */
    private Frame getCurrentFrame() {
        return currentFrame;
    }

    /**
     * Set the frame that is to be rendered. The previously current frame
     * becomes the previous frame.
     *
     * @param frame
     */
    public void setCurrentFrame(final Frame frame) {
        prevFrame = currentFrame;
        currentFrame = frame;
    }

    /**
     * Gets the current frame being rendered during a lerp.
     *
     * @return int
     */
    public int getLerpFrame() {
        return lerpFrame;
    }

    /**
     * Set the current frame that is rendered during a lerp operation.
     *
     * @param frame
     */
    public void setLerpFrame(final int frame) {
        lerpFrame = frame;
    }

    /**
     * Is the game paused.
     *
     * @return boolean
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Toggle the paused mode of the game.
     *
     * @param paused
     */
    public void setPaused(final boolean paused) {
        this.paused = paused;

        // repaint the frame
        repaint();
    }

    /**
     * Set the game into a game over mode.
     *
     * @param over
     */
    public void setRaceOver(final boolean over) {
        raceOver = over;
    }

    /**
     * True if the race has finished.
     *
     * @return boolean
     */
    public boolean isRaceOver() {
        return raceOver;
    }

    /**
     * Returns true if we are in spectator mode.
     *
     * @return boolean
     */
    public boolean isSpectatorMode() {
        return spectatorMode;
    }

    /**
     * Set true to enter spectator mode.
     *
     * @param spectatorMode
     */
    public void setSpectatorMode(final boolean spectatorMode) {
        this.spectatorMode = spectatorMode;
    }

    /**
     * Returns the current opacity of the background. The default state it is 1
     * which is a solid background. When the race is over it changes 0.5
     * indicating that the background will be semi-translucent.
     *
     * @return float
     */
    public float getBackgroundOpacity() {
        // The background is dimmed to half opacity once the race is over, so the results box
        // stands out. All overlay composites are multiplied by this value.
        return raceOver ? 0.5f : 1f;
    }

    /**
     * Gets the entity for the previous frame.
     *
     * @param id
     * @return RenderEntity
     */
    private RenderEntity getPreviousFrameEntity(final int id) {
        // Before a second frame has been set, prevFrame is null and the current frame stands in.
        // This makes the blend a no-op (previous equals current). The id is used as an index, so
        // entity ids must be positions in the renderables array of both frames.
        final Frame iframe;

        if (prevFrame != null) {
            iframe = prevFrame;
        } else {
            iframe = currentFrame;
        }

        return iframe.getRenderables()[id];
    }

    private String debugStatsString = "";

    /**
     * Set the string used for display in the top left of the frame.
     *
     * @param statsString
     */
    public void setDebugStatsString(final String statsString) {
        synchronized (frameLock) {
            debugStatsString = statsString;
        }
    }

    /**
     * Render all the frame components.
     *
     * @param g2d
     */
    @SuppressWarnings("unchecked")
    private void paintRenderables(final Graphics2D g2d) {

        // Ratios of the current content area (window minus frame border) to the original image
        // size. The smaller of the two becomes the draw scale, so the whole track fits.
        final float widthRatio = ((float) (getWidth() - widthOffset))
                / ORIGINAL_IMG_WIDTH;
        final float heightRatio = ((float) (getHeight() - heightOffset))
                / ORIGINAL_IMG_HEIGHT;

        // scaling for varying window sizes
        if (((getHeight() - heightOffset - ORIGINAL_IMG_WIDTH) == 0)
                && ((getWidth() - widthOffset - ORIGINAL_IMG_HEIGHT) == 0)) {
            videoScale = 1;
        } else if (heightRatio > widthRatio) {
            videoScale = widthRatio;
            CURRENT_IMG_WIDTH = (int) (ORIGINAL_IMG_WIDTH * videoScale);
            CURRENT_IMG_HEIGHT = (int) (CURRENT_IMG_WIDTH / ASPECT_RATIO);
        } else {
            videoScale = heightRatio;
            CURRENT_IMG_HEIGHT = (int) (ORIGINAL_IMG_HEIGHT * videoScale);
            CURRENT_IMG_WIDTH = (int) (CURRENT_IMG_HEIGHT * ASPECT_RATIO);
        }

        // Everything below is drawn in original image coordinates. This scale maps it onto the
        // resized window.
        g2d.scale(videoScale, videoScale);

        CURRENT_WINDOW_WIDTH = getWidth();
        CURRENT_WINDOW_HEIGHT = getHeight();

        for (final RenderEntity s : getCurrentFrame().getRenderables()) {
            if (s.getImage().getOpacity() > 0.0f) {
                final AffineTransform at = new AffineTransform();

                // get the current and previous position and orientation
                // these may differ
                final RenderEntity previous = getPreviousFrameEntity(s.getId());

                final double distX = previous.getX() - s.getX();
                final double distY = previous.getY() - s.getY();
                // get the distance between the corresponding objects in the two
                // frames
                final double dist = Math.sqrt(distX * distX)
                        + Math.sqrt(distY * distY);

                // set some parameters for this object
                double x;
                double y;
                double rads;

                // if the object in question is an extra, like particle systems
                final boolean isLimitedLerpObject = s.getLerpBehaviour() == RenderEntity.LerpBehaviour.LIMITED_LERP;

                // if the display object should not be lerped, or is at too
                // great a distance between frames, do not lerp it
                if (isLimitedLerpObject && (dist > 100)) {
                    x = s.getX();
                    y = s.getY();
                    rads = s.getRadians();
                } else {
                    // else, do the lerping
                    x = ((s.getX() * lerpFrame) + (previous.getX() * (LERP_AMOUNT - lerpFrame)))
                            / LERP_AMOUNT;
                    y = ((s.getY() * lerpFrame) + (previous.getY() * (LERP_AMOUNT - lerpFrame)))
                            / LERP_AMOUNT;
                    // avoid the discontinuity when one angle is near 0 and
                    // the other is near 2pi
                    if (Math.abs(s.getRadians() - previous.getRadians()) > 1) {
                        if (s.getRadians() < previous.getRadians()) {
                            rads = (((s.getRadians() + (2 * Math.PI)) * lerpFrame) + (previous
                                    .getRadians() * (LERP_AMOUNT - lerpFrame)))
                                    / LERP_AMOUNT;
                        } else {
                            rads = ((s.getRadians() * lerpFrame) + (((previous
                                    .getRadians()) + (2 * Math.PI)) * (LERP_AMOUNT - lerpFrame)))
                                    / LERP_AMOUNT;
                        }
                    } else {
                        rads = ((s.getRadians() * lerpFrame) + (previous
                                .getRadians() * (LERP_AMOUNT - lerpFrame)))
                                / LERP_AMOUNT;
                    }
                }

                // bring the rotation back into the range 0..2pi
                while (rads > (2 * Math.PI)) {
                    rads -= (2 * Math.PI);
                }

                while (rads < 0) {
                    rads += (2 * Math.PI);
                }

                at.translate(x, y);// new location
                at.rotate(rads);// rotation at that lerp point

                // render car centered around position of car in frame
                at.translate(-s.getImage().getBufferedImage().getWidth() / 2,
                        -s.getImage().getBufferedImage().getHeight() / 2);

                // apply the entity's opacity
                g2d.setComposite(AlphaComposite.SrcOver
                        .derive(getBackgroundOpacity() * s.getOpacity()));

                g2d.drawImage(s.getImage().getBufferedImage(), at, null);

                // Name tags are shown only for human drivers ("ai" is excluded) that are fully
                // opaque. This keeps fading entities unlabeled.
                if ((s.getUser() != null) && !s.getUser().equals("ai")
                        && (s.getOpacity() == 1.0f)) {
                    // render the current player name and associated box
                    g2d.setFont(arial);

                    final Rectangle2D bounds = g2d.getFontMetrics(arial)
                            .getStringBounds(s.getUser(), 0,
                                    s.getUser().length(), g2d);
                    final int sw = (int) bounds.getWidth();
                    final int sh = (int) bounds.getHeight();

                    g2d.setColor(Color.DARK_GRAY);
                    g2d.fillRect((int) x - 28 - (sw / 2) - 2, (int) y - 25 - 2,
                            sw + 2 + 4, sh + 2 + 4);

                    g2d.setColor(Color.BLACK);
                    g2d.drawRect((int) x - 28 - (sw / 2) - 2, (int) y - 25 - 2,
                            sw + 2 + 4, sh + 2 + 4);

                    g2d.setColor(Color.WHITE);

                    g2d.drawString(s.getUser(), (int) x - 26 - (sw / 2),
                            (int) y - 26 + sh);
                }

                // damage is done to an object, this should be displayed
                if (displayDamage && (s.getDamage() >= 0)) {
                    int damageNum = s.getDamage();
                    if (damageNum > TOTAL_DAMAGE) {
                        damageNum = TOTAL_DAMAGE;
                    }

                    if (damageNum < 0) {
                        damageNum = 0;
                    }
                    final String dmgStr = damageNum + "%";

                    final Rectangle2D bounds = g2d.getFontMetrics(arial)
                            .getStringBounds(dmgStr, 0, dmgStr.length(), g2d);

                    // Clamped again so the index stays within DAMAGE_COLORS. Damage 100 maps to
                    // the last entry, 99.
                    int color = damageNum;
                    if (color < 0) {
                        color = 0;
                    }

                    if (color >= DAMAGE_COLORS.length) {
                        color = DAMAGE_COLORS.length - 1;
                    }

                    g2d.setColor(DAMAGE_COLORS[color]);

                    final int sw = (int) bounds.getWidth();
                    final int sh = (int) bounds.getHeight();

                    g2d.fillRect((int) x - 26 - (sw / 2) - 2, (int) y - 26 + 20,
                            sw + 4, sh + 2);

                    g2d.setFont(arial);

                    g2d.setColor(Color.WHITE);
                    drawString(g2d, dmgStr, x, y + 20);
                }
            }
        }

        // Shown only when a non-empty stats string has been set. A null or empty string draws
        // nothing.
        if ((debugStatsString != null) && (debugStatsString.length() > 0)) {
            g2d.setComposite(AlphaComposite.SrcOver
                    .derive(getBackgroundOpacity()));
            // render debug info in the top left background
            final Rectangle2D bounds = g2d.getFontMetrics(arial)
                    .getStringBounds(debugStatsString, 0,
                            debugStatsString.length(), g2d);

            g2d.setColor(Color.BLACK);
            g2d.fillRect(50, 35, (int) (bounds.getWidth() * 1.35),
                    (int) bounds.getHeight() + 8);
            g2d.setColor(Color.WHITE);

            g2d.setFont(arial);
            g2d.drawString(debugStatsString, 50, 50);
        }

        if (isSpectatorMode()) {
            // we are in spectator mode, we should draw the current race number
            // in the bottom right

            // draw at (x, y)
            final String raceIdText = "Race #" + raceId;

            final int x = (int) (ORIGINAL_IMG_WIDTH * 0.9);
            final int y = ORIGINAL_IMG_HEIGHT - 35;

            g2d.setFont(arial);

            g2d.setComposite(AlphaComposite.SrcOver
                    .derive(getBackgroundOpacity()));

            final Rectangle2D bounds = g2d.getFontMetrics(arial)
                    .getStringBounds(raceIdText, 0, raceIdText.length(), g2d);

            g2d.setColor(Color.BLACK);
            g2d.fillRect(x - (int) ((bounds.getWidth() * 1.35) - bounds.getWidth()) / 2,
                    (y - (int) bounds.getHeight()),
                    (int) (bounds.getWidth() * 1.35),
                    (int) bounds.getHeight() + 8);
            g2d.setColor(Color.WHITE);

            g2d.drawString(raceIdText, x, y);
        }

        // minimap
        g2d.setComposite(AlphaComposite.SrcOver
                .derive(0.5f * getBackgroundOpacity()));

        g2d.setColor(Color.WHITE);

        // setupMinimapScale changes the transform. The saved transform is restored after each
        // minimap pass, so later overlays use full-view coordinates.
        final AffineTransform saveAT = g2d.getTransform();
        setupMinimapScale(g2d);

        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                final VideoCreator.CheckPoint p = points[i];

                VideoCreator.CheckPoint next;
                // The last checkpoint connects back to the first, closing the lap.
                if (i < (points.length - 1)) {
                    next = points[i + 1];
                } else {
                    next = points[0];
                }

                VideoCreator.Point nextStart = next.getStart();
                VideoCreator.Point nextEnd = next.getEnd();

                // If the next checkpoint's ends are listed in the opposite orientation, swap them.
                // This keeps the two triangles forming a quad instead of a crossed bow-tie.
                if ((p.getStart().getDistanceSquared(nextStart) > p.getEnd()
                        .getDistanceSquared(nextStart))
                        && (p.getEnd().getDistanceSquared(nextEnd) > p.getEnd()
                                .getDistanceSquared(nextStart))) {
                    nextStart = next.getEnd();
                    nextEnd = next.getStart();
                }

                GeneralPath path = new GeneralPath();
                path.moveTo(p.getStart().getX(), p.getStart().getY());
                path.lineTo(p.getEnd().getX(), p.getEnd().getY());
                path.lineTo(nextStart.getX(), nextStart.getY());
                path.closePath();

                g2d.fill(path);

                path = new GeneralPath();
                path.moveTo(nextEnd.getX(), nextEnd.getY());
                path.lineTo(nextStart.getX(), nextStart.getY());
                path.lineTo(p.getEnd().getX(), p.getEnd().getY());
                path.closePath();

                g2d.fill(path);
            }

            g2d.setTransform(saveAT);
            g2d.setComposite(AlphaComposite.SrcOver
                    .derive(getBackgroundOpacity()));

            setupMinimapScale(g2d);

            g2d.setColor(Color.BLACK);

            for (final RenderEntity s : getCurrentFrame().getRenderables()) {
                if ((s.getUser() != null) && (s.getOpacity() == 1.0f)) {
                    final RenderEntity previous = getPreviousFrameEntity(s
                            .getId());

                    // Cars on the minimap use the same position blend as the main view. The angle
                    // is left out because cars are drawn as dots.
                    final double x = ((s.getX() * lerpFrame) + (previous
                            .getX() * (LERP_AMOUNT - lerpFrame)))
                            / LERP_AMOUNT;
                    final double y = ((s.getY() * lerpFrame) + (previous
                            .getY() * (LERP_AMOUNT - lerpFrame)))
                            / LERP_AMOUNT;

                    g2d.fillOval((int) (x - (MINIMAP_CAR_SIZE / 2)),
                            (int) (y - (MINIMAP_CAR_SIZE / 2)), MINIMAP_CAR_SIZE,
                            MINIMAP_CAR_SIZE);
                }
            }
        }
        // Restore the previous drawing angle/rotation/affine, also when there are no checkpoints
        g2d.setTransform(saveAT);
        // race results and ending
        if (isRaceOver()) {
            // the race is over: draw a translucent box in the center of the
            // screen with the results
            g2d.setColor(Color.BLACK);
            g2d.setComposite(AlphaComposite.SrcOver.derive(0.7f));

            // Each result row takes 40 px: 15 px to the time line, 7 px to the separator, then 18
            // px to the next row.
            final int height = results.size() * 40;

            final int x = (ORIGINAL_IMG_WIDTH - RESULTS_WIDTH) / 2;
            final int y = (ORIGINAL_IMG_HEIGHT - (results.size() * 40)) / 2;

            g2d.fillRect(x, y, RESULTS_WIDTH, height);

            // draw the positions of the players
            int offset = 20;

            for (int i = 0; i < results.size(); i++) {
                final RaceStatistics result = results.get(i);

                g2d.setColor(Color.WHITE);
                g2d.setFont(arialLarge);
                g2d.drawString("Racer: " + result.getName(), x + 6, y + offset);

                final String placement = "Place: "
                        + (result.getPlace() > 0 ? result.getPlace() + "" : "x");
                int len = (int) g2d.getFontMetrics(arialLarge)
                        .getStringBounds(placement, g2d).getWidth();

                g2d.drawString(placement, x + (RESULTS_WIDTH - len - 2), y
                        + offset);

                offset += 15;
                g2d.setFont(arialMedium);

                final long time = result.getTime();

                // time is in milliseconds. The last field is hundredths of a second. For example,
                // 83456 ms gives 1 minute, 23 seconds and 45 hundredths, shown as 01:23:45.
                final int minutes = (int) (time / 60000);
                final int seconds = ((int) (time - (minutes * 60000))) / 1000;
                final int ms = ((int) (time - (minutes * 60000) - (seconds * 1000))) / 10;// truncate extra digits

                final String raceTime = "[Race Time:   "
                        + timetoString(minutes) + ":" + timetoString(seconds)
                        + ":" + timetoString(ms) + "]";

                len = (int) g2d.getFontMetrics(arialLarge)
                        .getStringBounds(placement, g2d).getWidth();
                g2d.drawString(raceTime, x + (RESULTS_WIDTH - len) / 4, y
                        + offset);

                offset += 7;

                if (i != (results.size() - 1)) {
                    g2d.setComposite(AlphaComposite.SrcOver.derive(1f));
                    g2d.fillRect(x, y + offset, RESULTS_WIDTH, 2);// separator

                    g2d.setComposite(AlphaComposite.SrcOver.derive(0.7f));
                }

                offset += 18;
            }

            // In spectator mode the frame hides itself as soon as the results are painted, and
            // hands control back to the races view.
            if (spectatorMode) {
                // hide window if it is open
                setVisible(false);

                // return to races view
                Races.continueSpectatorMode();

            }
        }
    }

    /**
     * Draws text with the same offsets as the player name tags, so the damage label lines up under
     * the name.
     */
    private void drawString(final Graphics2D g2d, final String dmgStr,
            final double x, final double y) {

        final Rectangle2D bounds = g2d.getFontMetrics(arial).getStringBounds(
                dmgStr, 0, dmgStr.length(), g2d);
        final int sw = (int) bounds.getWidth();
        final int sh = (int) bounds.getHeight();

        g2d.drawString(dmgStr, (int) x - 26 - (sw / 2), (int) y - 26 + sh);
    }

    /**
     * Gets formated time in a string.
     *
     * @param t
     *            the time
     * @return the formated time string
     */
    private String timetoString(final int t) {
        // Pads to two digits. Zero and negative values both print as "00".
        if (t >= 10) {
            return Integer.toString(t);
        } else if (t > 0) {
            return "0" + t;
        } else {
            return "00";
        }
    }

    /**
     * Set up the transform for drawing the minimap.
     *
     * @param g2d
     *            the graphics context for the display frame
     */
    private void setupMinimapScale(final Graphics2D g2d) {
        // Scale so the longer side of the track fits in MINIMAP_SIZE. For example, an 800x600
        // track gives min(0.32, 0.427) = 0.32.
        final float scale = Math.min((float) MINIMAP_SIZE / ORIGINAL_IMG_WIDTH,
                (float) MINIMAP_SIZE / ORIGINAL_IMG_HEIGHT);

        // Places the minimap at the right-hand edge, 5 px in. Vertically it starts 60 px below the
        // top of its square, so part of it may extend past the bottom of the image.
        g2d.translate(
                ((ORIGINAL_IMG_WIDTH - MINIMAP_SIZE)) - 5,
                (ORIGINAL_IMG_HEIGHT - MINIMAP_SIZE) + 60);

        g2d.scale(scale, scale);
    }

    /**
     * Draws the actual track area with the correct orientations of all
     * elements.
     */
    private class TrackView extends JComponent {
        private static final long serialVersionUID = 1L;

        @Override
        public void paint(final Graphics g) {

            // Painting runs under frameLock so the frame pair, the lerp step and the debug string
            // are read consistently. Writers that change them should hold the same lock, which
            // getFrameLock exposes.
            synchronized (frameLock) {
                // repaint buffer image
                if (!isRaceOver()) {

                    // if current frame is created already
                    if (((currRenderedFrameNum == lastFrameRenderCompleted)
                            && (lastFrameRenderCompleted != -1)
                            && (currRenderedFrameNum != -1) && (renderBuffer != null))) {
                        g.drawImage(renderBuffer, 0, 0, this);
                        return;
                    } else if ((currentFrame == prevFrame)
                            && (renderBuffer != null)) {
                        // frame has not updated from last call
                        // avoids flickering
                        g.drawImage(renderBuffer, 0, 0, this);
                        return;
                    }
                }

                // set that we finished rendering the frame
                if (lerpFrame == LERP_AMOUNT - 1) {
                    lastFrameRenderCompleted = currRenderedFrameNum;
                }

                if (renderBuffer != null) {
                    // Release the native resources of the old buffer before allocating one at the
                    // current component size.
                    renderBuffer.flush();
                }

                // The buffer is recreated on every full render, so it always matches the component
                // size after a resize.
                renderBuffer = createImage(getWidth(), getHeight());

                final Graphics2D g2d = (Graphics2D) renderBuffer.getGraphics();

                g2d.setBackground(Color.BLACK);
                g2d.clearRect(0, 0, getWidth(), getHeight());
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                paintRenderables(g2d);

                // pause controls will appear and disappear
                if ((mouse.getControlsOpacity() > 0.0f) && !isRaceOver()) {
                    if (isPaused()) {
                        // when race is paused display a play button at the
                        // position of the pause button.
                        final int border = 2;
                        // The white border triangle is 2 px larger than the blue play triangle
                        // drawn over it, which gives an outline.
                        final int playXborder[] = { playMinX - border,
                                playMinX - border,
                                playMaxX + border + 1 };
                        final int playYborder[] = { playMaxY + border + 1,
                                playMinY - border - 1,
                                playMinY
                                        + ((playMaxY - playMinY) / 2) };

                        g2d.setColor(Color.WHITE);

                        g2d.setComposite(AlphaComposite.SrcOver.derive(mouse
                                .getControlsOpacity()));

                        g2d.fillPolygon(playXborder, playYborder,
                                playXborder.length);

                        final int playX[] = { playMinX, playMinX, playMaxX };

                        final int playY[] = {

                        playMaxY, playMinY, playMinY
                                + ((playMaxY - playMinY) / 2) };

                        g2d.setColor(Color.decode("0x003EB5"));

                        g2d.setComposite(AlphaComposite.SrcOver.derive(mouse
                                .getControlsOpacity()));

                        g2d.fillPolygon(playX, playY, playX.length);
                    } else {
                        final int border = 2;

                        // Two 10 px wide pause bars at the left and right edges of the button box.
                        // Each gets a white border that is 2 px larger.
                        final int bar1Xborder[] = {
                                playMinX - border,
                                playMinX - border,
                                playMinX + 10 + border,
                                playMinX + 10 + border };

                        final int bar2Xborder[] = {
                                playMaxX + border,
                                playMaxX + border,
                                playMaxX - 10 - border,
                                playMaxX - 10 - border };

                        final int bar1Yborder[] = {
                                playMaxY + border,
                                playMinY - border,
                                playMinY - border,
                                playMaxY + border };

                        // draw the pause button with border
                        g2d.setColor(Color.WHITE);

                        g2d.setComposite(AlphaComposite.SrcOver.derive(mouse
                                .getControlsOpacity()));

                        g2d.fillPolygon(bar1Xborder, bar1Yborder,
                                bar1Xborder.length);

                        g2d.fillPolygon(bar2Xborder, bar1Yborder,
                                bar2Xborder.length);

                        final int bar1X[] = { playMinX, playMinX,
                                playMinX + 10, playMinX + 10 };

                        final int bar2X[] = { playMaxX, playMaxX,
                                playMaxX - 10, playMaxX - 10 };

                        final int bar1Y[] = { playMaxY, playMinY, playMinY,
                                playMaxY };

                        g2d.setColor(Color.decode("0x003EB5"));
                        g2d.setComposite(AlphaComposite.SrcOver.derive(mouse
                                .getControlsOpacity()));

                        g2d.fillPolygon(bar1X, bar1Y, bar1X.length);
                        g2d.fillPolygon(bar2X, bar1Y, bar2X.length);
                    }
                }

                g2d.dispose();
                g.drawImage(renderBuffer, 0, 0, this);
            }
        }
    }

    /**
     * Record and manage mouse motion.
     */
    private class ViewMotionListener implements MouseMotionListener {
        private static final long FADE_DELAY = 5000;
        private static final long FADE_TIME = 2500;

        long prev = System.currentTimeMillis();

        public void mouseDragged(final MouseEvent event) {
            prev = System.currentTimeMillis();
        }

        public void mouseMoved(final MouseEvent event) {
            prev = System.currentTimeMillis();
        }

        public float getControlsOpacity() {
            final long time = System.currentTimeMillis();

            // Full opacity for the first 5 seconds after the last move, drag or click.
            if ((prev + FADE_DELAY) > time) {
                return 1.0f;
            }

            final long diff = time - (FADE_DELAY + prev);
            // After FADE_DELAY ms without mouse activity, opacity falls linearly from 1 to 0 over
            // FADE_TIME ms. For example, 6250 ms after the last move, diff is 1250 and opacity is
            // (1250 - 2500) / -2500 = 0.5. From 7500 ms on, it stays at 0.
            return Math.max(0.0f, Math.min(1.0f, (diff - FADE_TIME) / -(float) FADE_TIME));
        }
    }

    /**
     * Handles mouse click listeners for the race. This handles the pause state.
     */
    private class ViewClickListener implements MouseListener {
        private final ViewMotionListener motion;

        /**
         * Construct the click listener with the given motion listener.
         *
         * @param motion
         */
        public ViewClickListener(final ViewMotionListener motion) {
            this.motion = motion;
        }

        public void mouseClicked(final MouseEvent event) {
            final double x = event.getX();
            final double y = event.getY();

            // scale
            if (videoScale != videoScaleOld) {
                playMinXListener = (int) (videoScale * playMinX);
                playMaxXListener = (int) (videoScale * playMaxX);
                playMinYListener = (int) (videoScale * playMinY);
                playMaxYListener = (int) (videoScale * playMaxY);
                videoScaleOld = videoScale;
            }

            // detect mouse click on the play button box
            if ((x > playMinXListener) && (x < playMaxXListener)
                    && (y > playMinYListener) && (y < playMaxYListener)) {
                setPaused(!isPaused());
            }
            // A click also counts as mouse activity, so it brings the faded controls back.
            motion.prev = System.currentTimeMillis();
        }

        public void mouseEntered(final MouseEvent event) {
            // noop
        }

        public void mouseExited(final MouseEvent event) {
            // noop
        }

        public void mousePressed(final MouseEvent event) {
            // noop
        }

        public void mouseReleased(final MouseEvent event) {
            // noop
        }
    }

    public void setCurrRenderedFrameNum(final long frameNum) {
        currRenderedFrameNum = frameNum;
    }

    public void setLastRenderedFrameNum(final long lastFrameNum) {
        lastRenderedFrameNum = lastFrameNum;
    }

    /**
     * Get the results of the race. This is a list sorted by position.
     *
     * @return list result for the race
     */
    public List<RaceStatistics> getResults() {
        return results;
    }

    /**
     * Toggle showing damage markers of objects.
     *
     * @param displayDamage
     *            set true to display damage markers for each racer.
     */
    public void setDisplayDamage(final boolean displayDamage) {
        this.displayDamage = displayDamage;
    }
}
