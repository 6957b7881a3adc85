package com.ibm.coderallyplugin.shell.groups;

import com.ibm.coderallyplugin.Activator;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.wb.swt.SWTResourceManager;

public class Attributes implements ReusableGroup {
    public static final String copyrightStatement =
            "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" +
                    "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" +
                    "conditions in the IBM International License Agreement for non warranted IBM\n" +
                    "software (ILA).\n\n" +
                    "Code Rally\n\n" +
                    "\u00c2\u00a9 Copyright IBM Corporation 2012, 2016." +
                    "\n\n" +
                    "U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
                    "restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
                    "From the ILA for non warranted IBM software:\n\n" +
                    "SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n" +
                    "The Program may include some components in source code form (\"Source\n" +
                    "Components\") and other materials identified as Sample Materials. Licensee\n" +
                    "may copy and modify Source Components and Sample Materials for internal use\n" +
                    "only provided such use is within the limits of the license rights under this\n" +
                    "Agreement, provided however that Licensee may not alter or delete any\n" +
                    "copyright information or notices contained in the Source Components or Sample\n" +
                    "Materials. IBM provides the Source Components and Sample Materials without\n" +
                    "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n" +
                    "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n" +
                    "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n" +
                    "AND FITNESS FOR A PARTICULAR PURPOSE.\n\n" +
                    "PROHIBITED USES\n\n" +
                    "Licensee may not use or authorize others to use the Program or any part of\n" +
                    "the Program, alone or in combination with other products, in support of any\n" +
                    "of the following High Risk Activities: design, construction, control, or\n" +
                    "maintenance of nuclear facilities, mass transit systems, air traffic control\n" +
                    "systems, weapons systems, or aircraft navigation or communications, or any\n" +
                    "other activity where program failure could give rise to a material threat of\n" +
                    "death or s\terious personal injury.\n";

    private Group group;
    private FormData formData;

    private int topSpeed;
    private int accel;
    private int weight;
    private int armor;
    private int traction;
    private int turning;

    private final int MAXIMUM_ATTRIBUTE = 100;
    private final int MINIMUM_ATTRIBUTE = 1;

    Image lockImg = null;
    Image unlockImg = null;

    private final String ATTRIBUTE_ACCELERATION = "Acceleration";
    private final String ATTRIBUTE_WEIGHT = "Weight";
    private final String ATTRIBUTE_TRACTION = "Traction";
    private final String ATTRIBUTE_TURNING = "Turning";

    private String[] AttributeList = {ATTRIBUTE_ACCELERATION, ATTRIBUTE_WEIGHT, ATTRIBUTE_TRACTION, ATTRIBUTE_TURNING};

    private HashMap<String, Scale> ScaleMap = new HashMap<String, Scale>();
    private Label[] AttributeLabel = new Label[AttributeList.length];
    private Label[] AttributeRatioLabel = new Label[AttributeList.length];
    private Button[] AttributeLockButton = new Button[AttributeList.length];

    private HashMap<String, ScaleInfo> ScaleInfoMap = new HashMap<String, ScaleInfo>();


    /* class to contain the scale and a reference to the next
     * scale object in the group */
    class ScaleInfo {
        /**
         * Successor in the ring, in AttributeList order. The last entry points back to the first;
         * with a single attribute this stays null.
         */
        ScaleInfo next;
        Scale scale;
        boolean isLocked;
        /**
         * Holds the attribute value, not the scale selection; the selection is
         * getScaleValue(currValue). processScale rebuilds the old thumb position from this, so it
         * must change with every setSelection on the scale.
         */
        int currValue;
        String name;

        public ScaleInfo(String name, Scale scale, boolean isLocked) {
            this.scale = scale;
            this.isLocked = isLocked;
            this.name = name;
        }

        public ScaleInfo getNext() {
            return next;
        }

        public void setNext(ScaleInfo next) {
            this.next = next;
        }

        public boolean getIsLocked() {
            return this.isLocked;
        }

        public void setIsLocked(boolean isLocked) {
            this.isLocked = isLocked;
        }

        public Scale getScale() {
            return scale;
        }

        public void setScale(Scale scale) {
            this.scale = scale;
        }

        public void setCurrValue(int currValue) {
            this.currValue = currValue;
        }

        public int getCurrValue() {
            return this.currValue;
        }
    }

    ;

    protected boolean isTopOfScaleZero = true;

    public Attributes(int topSpeed, int accel, int weight, int armor, int traction, int turning) {
        this.topSpeed = topSpeed;
        this.accel = accel;
        this.weight = weight;
        this.armor = armor;
        this.traction = traction;
        this.turning = turning;

        // Created once per instance and shared by every lock button; disposed with the window.
        lockImg = Activator.getImageDescriptor("icons/lock.png").createImage();
        unlockImg = Activator.getImageDescriptor("icons/unlock.png").createImage();

        // The property may be absent, hence the null check. On OS X a vertical scale has its
        // maximum at the top, so selection equals value; elsewhere the value is inverted.
        String os = System.getProperty("os.name");
        if (os != null && os.toUpperCase().contains("MAC OS X"))
            this.isTopOfScaleZero = false;
    }

    @Override
    public Group createGroup(Composite parent) {
        // Builds once, and later calls return the same group. After dispose() clears it, the next
        // call builds new widgets and replaces the map entries.
        if (group == null)
            setupGroup(parent);

        return group;
    }

    public FormData getFormData() {
        return formData;
    }

    @Override
    public void dispose() {
        if (group != null)
            group.dispose();

        group = null;
    }

    /*
     *  Get Attributes Methods
     */
    public int getAccel() {
        // Reads the live scale, not the stored field, and overwrites the field as a side effect.
        // This works only after createGroup has built the scales; before that the map has no
        // entry.
        return accel = getScaleValue(ScaleMap.get(ATTRIBUTE_ACCELERATION).getSelection());
    }

    public int getWeight() {
        return weight = getScaleValue(ScaleMap.get(ATTRIBUTE_WEIGHT).getSelection());
    }

    public int getTraction() {
        return traction = getScaleValue(ScaleMap.get(ATTRIBUTE_TRACTION).getSelection());
    }

    public int getTurning() {
        return turning = getScaleValue(ScaleMap.get(ATTRIBUTE_TURNING).getSelection());
    }

    /**
     * Converts between a scale selection and an attribute value. On operating
     * systems where the top of a scale is zero the value is inverted.
     *
     * @param val scale selection or attribute value
     * @return the converted value
     */
    private int getScaleValue(int val) {
        // The mapping is its own inverse, so one call converts both ways: value 30 shows as
        // selection 70, and selection 70 reads back as 30. With scales from 1 to 100, values read
        // back here range from 0 to 99.
        if (isTopOfScaleZero)
            return 100 - val;
        else
            return val;
    }

    /*
     *  Setup Group Method
     */
    private void setupGroup(Composite parent) {
        // The lock images last as long as the window: dispose() drops only the group, which
        // createGroup may build again with the same images.
        parent.getShell().addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                lockImg.dispose();
                unlockImg.dispose();
            }
        });
        group = new Group(parent, SWT.NONE);
        group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
        group.setText("Attributes");

        FormLayout fl_group = new FormLayout();
        fl_group.marginTop = 10;
        fl_group.marginBottom = 20;
        group.setLayout(fl_group);

        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        group.setLayoutData(formData);

        int len = AttributeList.length;
        for (int i = 0; i < len; i++) {

            /*********************************************
             *                  Label
             ********************************************/
            AttributeLabel[i] = new Label(group, SWT.NONE);
            AttributeLabel[i].setText(AttributeList[i]);
            AttributeLabel[i].setAlignment(SWT.CENTER);

            FormData fd_lblAttribute = new FormData();
            fd_lblAttribute.width = 150;

            // Columns sit side by side: each label is top-aligned with the previous one and 5 px
            // to its right. The scale, ratio label and lock button stack beneath it, centred on
            // the label.
            if (i == 0) {
                fd_lblAttribute.top = new FormAttachment(0);
                fd_lblAttribute.left = new FormAttachment(0);
            } else {
                fd_lblAttribute.top = new FormAttachment(AttributeLabel[i - 1], 0, SWT.TOP);
                fd_lblAttribute.left = new FormAttachment(AttributeLabel[i - 1], 5);
            }

            AttributeLabel[i].setLayoutData(fd_lblAttribute);

            /*********************************************
             *                  Scale
             ********************************************/
            /* Add Scale to Map
			 * This map will allow additional scales to be added very easily */
            final Scale scale = new Scale(group, SWT.VERTICAL);
            ScaleMap.put(AttributeList[i], scale);

            scale.setMaximum(MAXIMUM_ATTRIBUTE);
            scale.setMinimum(MINIMUM_ATTRIBUTE);

            FormData fd_scale = new FormData();
            fd_scale.top = new FormAttachment(AttributeLabel[i]);
            fd_scale.left = new FormAttachment(AttributeLabel[i], 0, SWT.CENTER);
            scale.setLayoutData(fd_scale);

            /*********************************************
             *                  Ratio Percentage Label
             ********************************************/
            AttributeRatioLabel[i] = new Label(group, SWT.NONE);
            AttributeRatioLabel[i].setAlignment(SWT.CENTER);
            AttributeRatioLabel[i].setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.BOLD));
            AttributeRatioLabel[i].setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));

            FormData fd_lblAttributeRatio = new FormData();
            fd_lblAttributeRatio.top = new FormAttachment(scale, 3);
            fd_lblAttributeRatio.left = new FormAttachment(AttributeLabel[i], 0, SWT.CENTER);
            AttributeRatioLabel[i].setLayoutData(fd_lblAttributeRatio);

            /*********************************************
             *                  Lock Button
             ********************************************/
            AttributeLockButton[i] = new Button(group, SWT.PUSH);
            AttributeLockButton[i].setFont(SWTResourceManager.getFont("Segoe UI", 7, SWT.BOLD));

            // Every attribute starts unlocked, matching the false passed to ScaleInfo below.
            AttributeLockButton[i].setImage(unlockImg);

            FormData fd_btnLock = new FormData();
            fd_btnLock.top = new FormAttachment(AttributeRatioLabel[i], 4);
            fd_btnLock.left = new FormAttachment(AttributeLabel[i], 0, SWT.CENTER);
            AttributeLockButton[i].setLayoutData(fd_btnLock);

            /*********************************************
             *                  Setup Listeners
             ********************************************/
            final ScaleInfo scaleInfo = new ScaleInfo(AttributeList[i], ScaleMap.get(AttributeList[i]), false);
            // After each iteration the previous ScaleInfo is linked to this one, and after the
            // loop the last is linked to the first. That closes the ring processScale walks.
            ScaleInfoMap.put(AttributeList[i], scaleInfo);

            final int fIndex = i;
            AttributeLockButton[i].addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    processLock(scaleInfo, AttributeLockButton[fIndex]);
                }
            });

            /*********************************************
             *                  Setup Listener
             ********************************************/
            scale.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    processScale(scaleInfo);
                    // Ratios are refreshed after every move because processScale also changes the
                    // other scales.
                    generateRatios();
                }
            });

            /* if i > 0 then update the previous scaleInfo with reference to this object */
            if (i > 0)
                ScaleInfoMap.get(AttributeList[i - 1]).setNext(scaleInfo);
        }

        /* set the last items next reference to the first scaleInfo object */
        if (AttributeList.length > 1)
            ScaleInfoMap.get(AttributeList[AttributeList.length - 1]).setNext(
                    ScaleInfoMap.get(AttributeList[0]));

        /* set scale defaults */
        int value;

        // All four initial ratios must be computed before generateRatios runs. The getters it
        // calls overwrite accel, weight, traction and turning, which getInitialRatio divides by.
        value = getInitialRatio(accel);
        ScaleMap.get(ATTRIBUTE_ACCELERATION).setSelection(getScaleValue(value));
        ScaleInfoMap.get(ATTRIBUTE_ACCELERATION).setCurrValue(value);

        value = getInitialRatio(weight);
        ScaleMap.get(ATTRIBUTE_WEIGHT).setSelection(getScaleValue(value));
        ScaleInfoMap.get(ATTRIBUTE_WEIGHT).setCurrValue(value);

        value = getInitialRatio(turning);
        ScaleMap.get(ATTRIBUTE_TURNING).setSelection(getScaleValue(value));
        ScaleInfoMap.get(ATTRIBUTE_TURNING).setCurrValue(value);

        value = getInitialRatio(traction);
        ScaleMap.get(ATTRIBUTE_TRACTION).setSelection(getScaleValue(value));
        ScaleInfoMap.get(ATTRIBUTE_TRACTION).setCurrValue(value);

        generateRatios();
    }

    /**
     * Handles events when a scale is changed. The scale which is changed is
     * redistributed by taking values from or adding values to the neighboring
     * scales. A scale that is locked will not have its value changed
     *
     * @param scaleInfo
     */
    protected void processScale(ScaleInfo scaleInfo) {
        // Every branch below keeps the sum of the four attribute values unchanged. The moved
        // scale's change is matched unit for unit by the unlocked other scales, so a drag the
        // others cannot absorb is cut short. Selection and value differ only in direction here, so
        // the same rule appears four times with the signs flipped.
        ScaleInfo current = scaleInfo;
        int difference;

        // this code is only for operating systems such as Windows which have minimum at the top and max at the bottom
        if (isTopOfScaleZero) {
            // Difference is the new selection minus the old one, and the old selection is rebuilt
            // from the stored value. With the minimum at the top, a rising selection means a
            // falling value: a stored value of 30 gives an old selection of 70, and a drag to 80
            // gives a difference of 10.
            difference = current.getScale().getSelection() - getScaleValue(scaleInfo.getCurrValue());

            // A difference of zero falls to the else branch with a cap of 0, so nothing moves.
            if (difference > 0) /* Add to this score */ {
                /* count total available values that can be added from other scales */
                int len = AttributeList.length;
                int availableToAdd = 0;
                for (int i = 0; i < len; i++) {
                    current = ScaleInfoMap.get(AttributeList[i]);

                    // An unlocked scale's value can still rise by as much as its selection lies
                    // above the scale minimum.
                    if (current != scaleInfo && !current.isLocked)
                        availableToAdd += current.getScale().getSelection() - MINIMUM_ATTRIBUTE;
                }

                /* if the amount being added is more than what is available then use the available amount */
                int allowableMovement = Math.abs(difference);
                // Example: a difference of 30 with only 20 available leaves the thumb at the old
                // selection plus 20, not where it was dropped. The cap also keeps totalDiff within
                // what the other scales counted above, which is what lets the loop below finish.
                if (allowableMovement > availableToAdd)
                    allowableMovement = availableToAdd;

                /* add the amount */
                scaleInfo.getScale().setSelection(getScaleValue(scaleInfo.getCurrValue()) + allowableMovement);
                scaleInfo.setCurrValue(scaleInfo.getCurrValue() - allowableMovement);

                /* remove the amount from successive neighbors */
                int totalDiff = allowableMovement;
                ScaleInfo next = scaleInfo.getNext();

                // One unit is handed out per step around the ring, starting after the moved scale
                // and skipping it and any locked scale, so the change is spread round robin. For
                // example, 3 units over free neighbours A then B gives A 2 and B 1. A scale with
                // no room is passed over without using up a unit.
                while (totalDiff > 0) {
                    if (next == scaleInfo || next.isLocked) {
                        next = next.getNext();
                        continue;
                    }

                    int value = next.getScale().getSelection();

                    if (value > MINIMUM_ATTRIBUTE) {
                        value--;
                        next.getScale().setSelection(value);
                        next.setCurrValue(next.getCurrValue() + 1);
                        totalDiff--;
                    }

                    next = next.getNext();
                }
            } else /* subtract from this score */ {
                /* count total available values that can be added from other scales */
                int len = AttributeList.length;
                int availableToRemove = 0;

                for (int i = 0; i < len; i++) {
                    current = ScaleInfoMap.get(AttributeList[i]);

                    // Here the moved value rises, so each unlocked scale can give 100 minus its
                    // selection, which is its current value.
                    if (current != scaleInfo && !current.isLocked)
                        availableToRemove += (MAXIMUM_ATTRIBUTE - current.getScale().getSelection());
                }

                /* if the amount being subtracted is more than what is available then use the available amount */
                int allowableMovement = Math.abs(difference);
                if (allowableMovement > availableToRemove)
                    allowableMovement = availableToRemove;

                /* subtract the amount */
                scaleInfo.getScale().setSelection(getScaleValue(scaleInfo.getCurrValue()) - allowableMovement);
                scaleInfo.setCurrValue(scaleInfo.getCurrValue() + allowableMovement);

                /* add the amount to successive neighbors */
                int totalDiff = allowableMovement;
                ScaleInfo next = scaleInfo.getNext();
                while (totalDiff > 0) {
                    if (next == scaleInfo || next.isLocked) {
                        next = next.getNext();
                        continue;
                    }

                    int value = next.getScale().getSelection();

                    // Each step up in a neighbour's selection is a step down in its value. This
                    // mirrors the loop above.
                    if (value < MAXIMUM_ATTRIBUTE) {
                        value++;
                        next.getScale().setSelection(value);
                        next.setCurrValue(next.getCurrValue() - 1);
                        totalDiff--;
                    }

                    next = next.getNext();
                }
            }
        }
        // this is for operating systems such as OS X which have max at the top and min at the bottom
        else {
            // On this platform selection equals value, so a negative difference means a falling
            // value. A difference of zero takes the else branch and moves nothing.
            difference = current.getScale().getSelection() - getScaleValue(scaleInfo.getCurrValue());
            if (difference < 0) /* Add to this score */ {
                /* count total available values that can be added from other scales */
                int len = AttributeList.length;
                int availableToAdd = 0;

                for (int i = 0; i < len; i++) {
                    current = ScaleInfoMap.get(AttributeList[i]);

                    // Each unlocked scale's value can still rise by 100 minus its selection.
                    if (current != scaleInfo && !current.isLocked)
                        availableToAdd += MAXIMUM_ATTRIBUTE - current.getScale().getSelection();
                }

                /* if the amount being added is more than what is available then use the available amount */
                int allowableMovement = Math.abs(difference);
                if (allowableMovement > availableToAdd)
                    allowableMovement = availableToAdd;

                /* add the amount */
                scaleInfo.getScale().setSelection(getScaleValue(scaleInfo.getCurrValue()) - allowableMovement);
                scaleInfo.setCurrValue(scaleInfo.getCurrValue() - allowableMovement);

                /* remove the amount from successive neighbors */
                int totalDiff = allowableMovement;
                ScaleInfo next = scaleInfo.getNext();
                while (totalDiff > 0) {
                    if (next == scaleInfo || next.isLocked) {
                        next = next.getNext();
                        continue;
                    }

                    int value = next.getScale().getSelection();

                    if (value < MAXIMUM_ATTRIBUTE) {
                        value++;
                        next.getScale().setSelection(value);
                        next.setCurrValue(next.getCurrValue() + 1);
                        totalDiff--;
                    }

                    next = next.getNext();
                }
            } else /* subtract from this score */ {
                /* count total available values that can be added from other scales */
                int len = AttributeList.length;
                int availableToRemove = 0;

                for (int i = 0; i < len; i++) {
                    current = ScaleInfoMap.get(AttributeList[i]);

                    // Each unlocked scale's value can drop by as much as its selection lies above
                    // the scale minimum.
                    if (current != scaleInfo && !current.isLocked)
                        availableToRemove += current.getScale().getSelection() - MINIMUM_ATTRIBUTE;
                }

                /* if the amount being subtracted is more than what is available then use the available amount */
                int allowableMovement = Math.abs(difference);
                if (allowableMovement > availableToRemove)
                    allowableMovement = availableToRemove;

                /* subtract the amount */
                scaleInfo.getScale().setSelection(getScaleValue(scaleInfo.getCurrValue()) + allowableMovement);
                scaleInfo.setCurrValue(scaleInfo.getCurrValue() + allowableMovement);

                /* add the amount to successive neighbors */
                int totalDiff = allowableMovement;
                ScaleInfo next = scaleInfo.getNext();
                while (totalDiff > 0) {
                    if (next == scaleInfo || next.isLocked) {
                        next = next.getNext();
                        continue;
                    }

                    int value = next.getScale().getSelection();

                    if (value > MINIMUM_ATTRIBUTE) {
                        value--;
                        next.getScale().setSelection(value);
                        next.setCurrValue(next.getCurrValue() - 1);
                        totalDiff--;
                    }

                    next = next.getNext();
                }
            }
        }
    }

    /**
     * Handles lock button events
     *
     * @param scaleInfo
     * @param btn
     */
    protected void processLock(ScaleInfo scaleInfo, Button btn) {
        // A locked scale is disabled so it cannot be dragged. processScale leaves it out of the
        // available totals and skips it when handing out units.
        if (scaleInfo.isLocked) {
            btn.setImage(unlockImg);
            scaleInfo.setIsLocked(false);
            scaleInfo.getScale().setEnabled(true);
        } else {
            btn.setImage(lockImg);
            scaleInfo.setIsLocked(true);
            scaleInfo.getScale().setEnabled(false);
        }
    }


    /*
     * Percentage of the given value relative to the sum of the initial attributes
     */
    private int getInitialRatio(double num) {
        // Top speed and armor are not in the sum. Truncation can leave the four results totalling
        // under 100: inputs 10, 10, 10 and 3 sum to 33 and give 30, 30, 30 and 9, a total of 99.
        double den = accel + traction + turning + weight;
        // If all four inputs are zero, 0/0 is NaN and the cast yields 0.
        return (int) ((num / den) * 100);
    }

    private void generateRatios() {
        // The index order must follow AttributeList (Acceleration, Weight, Traction, Turning),
        // because ratio label i sits under column i.
        AttributeRatioLabel[0].setText(getRatioString(getAccel()));
        AttributeRatioLabel[1].setText(getRatioString(getWeight()));
        AttributeRatioLabel[2].setText(getRatioString(getTraction()));
        AttributeRatioLabel[3].setText(getRatioString(getTurning()));
    }

    /*
     *  Percentage of the given value relative to the sum of the current scale values
     */
    private int getRatio(double num) {
        double den = getAccel() + getTraction() + getTurning() + getWeight();
        // A zero numerator or denominator returns 0 instead of dividing.
        if (num != 0 && den != 0)
            return (int) ((num / den) * 100);
        else return 0;
    }

    private String getRatioString(double num) {
        return getRatio(num) + "%";
    }
}
