/*
 * Builds, on first request, a composite holding a confirm button and a cancel button placed side
 * by side around the horizontal middle of the parent's shell, using a FormLayout. Callers call
 * createComposite with a parent, then fetch the buttons to attach their own listeners; until that
 * call the button and layout-data getters return null. Button labels are fixed at construction and
 * default to Submit and Cancel.
 */
package com.ibm.coderallyplugin.shell.composites;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ConfirmCancel
{
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" +
    		"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" +
    		"conditions in the IBM International License Agreement for non warranted IBM\n" +
    		"software (ILA).\n" +
    		"\n" +
    		"Code Rally\n" +
    		"\n" +
    		"\u00a9 Copyright IBM Corporation 2012.\n" +
    		"\n" +
    		"U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
    		"restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
    		"From the ILA for non warranted IBM software:\n" +
    		"\n" +
    		"SOURCE COMPONENTS AND SAMPLE MATERIALS\n" +
    		"\n" +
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
    		"AND FITNESS FOR A PARTICULAR PURPOSE.\n" +
    		"\n" +
    		"PROHIBITED USES\n" +
    		"\n" +
    		"Licensee may not use or authorize others to use the Program or any part of\n" +
    		"the Program, alone or in combination with other products, in support of any\n" +
    		"of the following High Risk Activities: design, construction, control, or\n" +
    		"maintenance of nuclear facilities, mass transit systems, air traffic control\n" +
    		"systems, weapons systems, or aircraft navigation or communications, or any\n" +
    		"other activity where program failure could give rise to a material threat of\n" +
    		"death or serious personal injury.\n";
    
    /**
     * Read only inside setupComposite, so these labels are applied once, when the buttons are
     * created.
     */
    private String strConfirm;
	private String strCancel;
    
	private Button btnConfirm;
	private Button btnCancel;
	private Composite composite;
	private FormData formData;
	
	public ConfirmCancel()
	{
		// Delegates so both constructors share one place where labels are stored.
		this( "Submit" , "Cancel" );
	}
	
	public ConfirmCancel( String confirm , String cancel )
	{
		this.strConfirm = confirm;
		this.strCancel = cancel;
	}
	
	/**
	 * Widgets are built only on the first call; later calls return the same composite even if
	 * given another parent, so the first parent owns them.
	 */
	public Composite createComposite( Composite parent )
	{
		if ( composite == null )
            setupComposite( parent );
		return composite;
	}
	
	public Button getConfirmButton()
	{
		return btnConfirm;
	}
	
	public Button getCancelButton()
	{
		return btnCancel;
	}

	/**
	 * Null until createComposite has run; afterwards it stretches the composite from 0% to 100% of
	 * a FormLayout parent's width.
	 */
	public FormData getFormData()
	{
		return formData;
	}
	
	private void setupComposite( Composite parent )
	{
		// Shell width is read once at build time, so button positions do not follow later resizes;
		// e.g. a 600-wide shell puts confirm at x=190 to 290 and cancel at 310 to 410, a 20-pixel
		// gap centred on 300.
		int shellWidth = parent.getShell().getBounds().width;
		composite = new Composite( parent , SWT.NONE );
		FormLayout fl_composite = new FormLayout();
		fl_composite.marginTop = 10;
		fl_composite.marginBottom = 10;
		composite.setLayout( fl_composite );
		// Setting FormData as the composite's layout data expects the parent to use a FormLayout.
		formData = new FormData();
		formData.left = new FormAttachment( 0 );
		formData.right = new FormAttachment( 100 );
		composite.setLayoutData( formData );
		btnConfirm = new Button( composite , SWT.NONE );
		FormData fd_btnConfirm = new FormData();
		// Offset is the half width minus the 100-wide button and half of the 20-pixel gap.
		fd_btnConfirm.left = new FormAttachment( 0 , shellWidth / 2 - 110 );
		fd_btnConfirm.top = new FormAttachment( 0 , 10 );
		fd_btnConfirm.width = 100;
		btnConfirm.setLayoutData( fd_btnConfirm );
		btnConfirm.setText( strConfirm );
		btnCancel = new Button( composite , SWT.NONE );
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.top = new FormAttachment( 0 , 10 );
		fd_btnCancel.left = new FormAttachment( 0 , shellWidth / 2 + 10 );
		fd_btnCancel.width = 100;
		btnCancel.setLayoutData( fd_btnCancel );
		btnCancel.setText( strCancel );
	}

	/**
	 * Returns the same button as getConfirmButton.
	 */
	public Button getBtnConfirm() {
		return btnConfirm;
	}

}
