/*
 * Builds an SWT group holding host, port and username text fields, filled with the defaults passed
 * to the constructor, and reads the current field text back through getters. createGroup builds
 * the widgets on the first call and returns that same group until dispose clears it, so the
 * getters work only after createGroup has run. The port field is placed first, at the group's
 * right edge. The port and host labels and the host field are laid out relative to it, and the
 * username row sits below the host row.
 */
package com.ibm.coderallyplugin.shell.groups;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Connection implements ReusableGroup {

    public static final String copyrightStatement =
            "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" +
                    "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" +
                    "conditions in the IBM International License Agreement for non warranted IBM\n" +
                    "software (ILA).\n\n" +
                    "Code Rally\n\n" +
                    "\u00a9 Copyright IBM Corporation 2012." +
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
                    "death or serious personal injury.\n";


    private Group group;
    private FormData formData;

    /**
     * Set by setupGroup and null before createGroup first runs, so getHost, getPort and
     * getUsername need that call first.
     */
    Text textHost;
    Text textPort;
    Text textUsername;

    /**
     * Kept from construction and written into the fields each time setupGroup runs, so a group
     * rebuilt after dispose shows these defaults again, not the text last typed.
     */
    String defaultHost;
    String defaultPort;
    String defaultUsername;

    /**
     * @param host
     * @param port
     * @param username
     */
    public Connection(String host, int port, String username) {
        this.defaultHost = host;
        // Held as text because the Text widget takes strings, e.g. port 8080 becomes "8080".
        this.defaultPort = String.valueOf(port);
        this.defaultUsername = username;
    }

    public String getHost() {
        return textHost.getText();
    }

    /**
     * Integer.parseInt throws NumberFormatException when the field text is not a whole number, for
     * example "" or "80a"; the text is passed to it unchanged.
     */
    public int getPort() {
        return Integer.parseInt(textPort.getText());
    }

    public String getUsername() {
        return textUsername.getText();
    }

    /**
     * Builds widgets only when no group exists, so a later call with a different parent still
     * returns the group made under the first one.
     */
    @Override
    public Group createGroup(Composite parent) {
        if (group == null)
            setupGroup(parent);

        return group;
    }

    /**
     * Null until createGroup has built the group.
     */
    public FormData getFormData() {
        return this.formData;
    }

    @Override
    public void dispose() {
        // Disposing an SWT Group also disposes its child widgets; clearing the reference makes the
        // next createGroup build new text fields and reassign textHost, textPort and textUsername.
        if (group != null)
            group.dispose();

        group = null;
    }

    private void setupGroup(Composite parent) {
        group = new Group(parent, SWT.NONE);
        group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
        group.setText("Connection");

        FormLayout fl_group = new FormLayout();
        fl_group.marginTop = 20;
        fl_group.marginBottom = 20;
        fl_group.marginLeft = 10;
        fl_group.marginRight = 10;
        group.setLayout(fl_group);

        // Spans the parent from 0% to 100% of its width, which relies on the parent using a
        // FormLayout, since FormData is that layout's data type.
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        group.setLayoutData(formData);

        /*********************************************
         * Text Port
         ********************************************/
        textPort = new Text(group, SWT.BORDER);

        // Right edge at 100% and left edge at 100% minus 75 gives a port field a fixed 75 pixels
        // wide at the right. With no top attachment it sits at the top margin, and the other
        // first-row widgets align to it.
        FormData fd_textPort = new FormData();
        fd_textPort.right = new FormAttachment(100);
        fd_textPort.left = new FormAttachment(100, -75);
        textPort.setLayoutData(fd_textPort);
        textPort.setText(defaultPort);

        /*********************************************
         * Label Port
         ********************************************/
        Label lblPort = new Label(group, SWT.NONE);
        lblPort.setAlignment(SWT.RIGHT);

        FormData fd_lblPort = new FormData();
        // Centred vertically on the port field, with its right edge 10 pixels left of that field.
        fd_lblPort.top = new FormAttachment(textPort, 0, SWT.CENTER);
        fd_lblPort.right = new FormAttachment(textPort, -10);
        lblPort.setLayoutData(fd_lblPort);

        lblPort.setText("Port:");

        /*********************************************
         * Label Host
         ********************************************/
        Label lblHost = new Label(group, SWT.NONE);
        lblHost.setAlignment(SWT.RIGHT);

        FormData fd_lblHost = new FormData();
        // Shares the port label's top, so both labels sit on the first row, with Host at the left
        // edge.
        fd_lblHost.top = new FormAttachment(lblPort, 0, SWT.TOP);
        fd_lblHost.left = new FormAttachment(0);
        lblHost.setLayoutData(fd_lblHost);

        lblHost.setText("Host:");

        /*********************************************
         * Text Host
         ********************************************/
        textHost = new Text(group, SWT.BORDER);

        FormData fd_textHost = new FormData();
        // Attached between the host label (plus 10) and the port label (minus 20), so the host
        // field grows and shrinks with the group's width.
        fd_textHost.top = new FormAttachment(lblHost, 0, SWT.CENTER);
        fd_textHost.left = new FormAttachment(lblHost, 10);
        fd_textHost.right = new FormAttachment(lblPort, -20);
        textHost.setLayoutData(fd_textHost);
        textHost.setText(defaultHost);

        /*********************************************
         * Label Username
         ********************************************/
        Label lblUsername = new Label(group, SWT.NONE);
        lblUsername.setAlignment(SWT.RIGHT);

        FormData fd_lblUsername = new FormData();
        // Starts 10 pixels below the host label's bottom, which puts the username on a second row.
        fd_lblUsername.top = new FormAttachment(lblHost, 10, SWT.BOTTOM);
        fd_lblUsername.left = new FormAttachment(0);
        lblUsername.setLayoutData(fd_lblUsername);

        lblUsername.setText("Username:");

        /*********************************************
         * Text Username
         ********************************************/
        textUsername = new Text(group, SWT.BORDER);

        FormData fd_textUsername = new FormData();
        fd_textUsername.top = new FormAttachment(lblUsername, 0, SWT.CENTER);
        fd_textUsername.left = new FormAttachment(lblUsername, 10);
        // Right edge at 35% of the group's width, so this field scales with the group instead of
        // having a fixed size.
        fd_textUsername.right = new FormAttachment(35);
        textUsername.setLayoutData(fd_textUsername);
        // Null becomes empty text because SWT's Text.setText throws IllegalArgumentException on a
        // null argument.
        if (defaultUsername == null)
            defaultUsername = "";
        textUsername.setText(defaultUsername);
    }
}
