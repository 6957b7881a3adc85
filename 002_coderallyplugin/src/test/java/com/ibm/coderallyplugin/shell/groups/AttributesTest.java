package com.ibm.coderallyplugin.shell.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The four linked sliders of the vehicle windows (needs a display: run under xvfb-run).
 */
class AttributesTest {

	private final Attributes attributes = new Attributes(0, 40, 20, 0, 20, 20);

	private int[] values() {
		// The sliders' values in scale order; they start as [40, 20, 20, 20], which sums to 100.
		return new int[] { attributes.getAccel(), attributes.getWeight(), attributes.getTraction(), attributes.getTurning() };
	}

	/**
	 * Only direct children, in creation order, so locks[i] goes with scales[i]. The array is made
	 * by reflection because a generic array cannot be created directly.
	 */
	private static <T extends Control> T[] children(Group group, Class<T> type) {
		return Arrays.stream(group.getChildren()).filter(type::isInstance).map(type::cast)
				.toArray(n -> (T[]) java.lang.reflect.Array.newInstance(type, n));
	}

	@Test
	void movingASliderKeepsTheSumAndSparesLockedOnes() {
		Shell shell = new Shell();
		try {
			Group group = attributes.createGroup(shell);
			Scale[] scales = children(group, Scale.class);
			Button[] locks = children(group, Button.class);
			assertEquals("[40, 20, 20, 20]", Arrays.toString(values()));

			// Raising acceleration to 49 takes 3, 3 and 3 from the others.
			scales[0].setSelection(100 - 49);
			scales[0].notifyListeners(SWT.Selection, new Event());
			// 9 split evenly over the three unlocked sliders is 3 each.
			assertEquals("[49, 17, 17, 17]", Arrays.toString(values()));

			// With weight locked, lowering acceleration gives only to traction and turning.
			locks[1].notifyListeners(SWT.Selection, new Event());
			scales[0].setSelection(100 - 39);
			scales[0].notifyListeners(SWT.Selection, new Event());
			// 10 split between traction and turning is 5 each: 17 + 5 = 22.
			assertEquals("[39, 17, 22, 22]", Arrays.toString(values()));

			// A move larger than the unlocked sliders can give is cut short: with weight and
			// turning locked, traction can give only what it has above the minimum.
			locks[3].notifyListeners(SWT.Selection, new Event());
			// A selection of 1 asks for an acceleration of 99.
			scales[0].setSelection(1);
			scales[0].notifyListeners(SWT.Selection, new Event());
			assertEquals(100, Arrays.stream(values()).sum());
			assertEquals(17, values()[1]);
			assertEquals(22, values()[3]);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void aSliderAtTheEndOfItsScaleIsPassedOver() {
		Attributes ends = new Attributes(0, 1, 99, 0, 0, 0);
		Shell shell = new Shell();
		try {
			Scale[] scales = children(ends.createGroup(shell), Scale.class);
			// Weight's thumb is at the end of its scale, so lowering acceleration by 1 raises
			// traction instead.
			scales[0].setSelection(100);
			scales[0].notifyListeners(SWT.Selection, new Event());
			assertEquals("[0, 99, 1, 0]", Arrays.toString(new int[] { ends.getAccel(), ends.getWeight(), ends.getTraction(), ends.getTurning() }));
		} finally {
			shell.dispose();
		}
	}
}
