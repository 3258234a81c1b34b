/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.gs.vd.eclipse.core.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Asks for the user name and password of a host, and whether to save them. */
public class CredentialsDialog extends Dialog {

	private final String host;
	private String userName;
	private String password;
	private boolean save = false;
	private Text userNameText;
	private Text passwordText;
	private Button saveButton;

	public CredentialsDialog(Shell parentShell, String host, String userName, String password) {
		super(parentShell);
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Credentials for " + this.host);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Host:");
		new Label(area, SWT.NONE).setText(this.host);
		this.userNameText = field(area, "User name:", SWT.NONE, this.userName);
		this.passwordText = field(area, "Password:", SWT.PASSWORD, this.password);
		this.saveButton = new Button(area, SWT.CHECK);
		this.saveButton.setText("Save user name and password");
		this.saveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	private static Text field(Composite parent, String label, int style, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setText(value == null ? "" : value);
		return text;
	}

	@Override
	protected void okPressed() {
		this.userName = this.userNameText.getText();
		this.password = this.passwordText.getText();
		this.save = this.saveButton.getSelection();
		super.okPressed();
	}

	public String getUserName() {
		return this.userName;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isSave() {
		return this.save;
	}
}
