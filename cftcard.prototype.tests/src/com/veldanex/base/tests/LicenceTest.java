/*
 * Exercises licence handling: Activator.validateLicense on several installed license files,
 * LicenseUtil's verdicts on plug-in codes, the advisor's registerLicense for an expired plug-in,
 * and RegisterLicenseDialog's upload checks. Results are read from static collections on
 * ApplicationWorkbenchWindowAdvisor. reset() clears these after each test, and validate() clears
 * them before each run, so they hold only the last run's results. collect and button are also used
 * by the other test classes to walk widget trees.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.Activator;
import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;
import com.veldanex.base.dialog.RegisterLicenseDialog;
import com.veldanex.server.common.LicenseUtil;
import com.veldanex.server.util.SystemSerialNumber;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Jobs 3 (licence part), 4 and 5. No valid licence exists: every case stays behind the check. */
@SuppressWarnings("restriction")
public class LicenceTest {
	/**
	 * The license file that validate writes and reset deletes.
	 */
	private final File installed = new File(Platform.getInstallLocation().getURL().getPath(), "license");

	@AfterEach
	public void reset() {
		installed.delete();
		ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.clear();
		ApplicationWorkbenchWindowAdvisor.needStopPluginMap.clear();
	}

	/**
	 * A null licence writes no file, so validateLicense finds none.
	 */
	private void validate(String licence) throws Exception {
		reset();
		if (licence != null) {
			Files.writeString(installed.toPath(), licence);
		}
		TestBundles.call(Activator.getDefault(), "validateLicense");
	}

	@Test
	public void validateLicenseRecordsEachKindOfFailure() throws Exception {
		// With no file there is a stop reason and no register messages.
		validate(null);
		assertEquals("软件未注册，请上传注册文件", ApplicationWorkbenchWindowAdvisor.needStopReasion);
		assertTrue(ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.isEmpty());

		// Content that cannot be parsed gives exactly one failure message.
		validate("garbage");
		assertEquals(List.of("软件license校验失败"), ApplicationWorkbenchWindowAdvisor.needRegisterMsgList);

		// A base entry with this machine's id and a plug-in entry "x" must give two messages in
		// this order. They must also leave cftcard.base marked false and cftcard.demo marked true
		// in needStopPluginMap.
		validate("base=" + SystemSerialNumber.getHardId() + "|20991231|0\nplugin.cftcard.demo=x");
		assertEquals(List.of("基础功能已到使用有效期", "扩展功能:cftcard.demo已到使用有效期"),
				ApplicationWorkbenchWindowAdvisor.needRegisterMsgList);
		assertFalse(ApplicationWorkbenchWindowAdvisor.needStopPluginMap.get("cftcard.base"));
		assertTrue(ApplicationWorkbenchWindowAdvisor.needStopPluginMap.get("cftcard.demo"));
	}

	@Test
	public void licenceCodesAreRefusedUnlessSignedForThisMachine() throws Exception {
		// Three verdicts: a code with no '|'-separated fields is MALFORMED, a foreign machine id
		// is OTHER_MACHINE, and this machine's id without a valid signature is BAD_SIGN.
		assertThrows(Exception.class, () -> LicenseUtil.deserializationLicenseObj("not a licence"));
		assertEquals(LicenseUtil.MALFORMED, LicenseUtil.validatePluginLicense("abc"));
		assertEquals(LicenseUtil.OTHER_MACHINE, LicenseUtil.validatePluginLicense("other-machine|20991231|0"));
		assertEquals(LicenseUtil.BAD_SIGN, LicenseUtil.validatePluginLicense(SystemSerialNumber.getHardId() + "|20991231|0"));
	}

	@Test
	public void expiredPluginIsRemovedAndTheStatusLineWarns() throws Exception {
		// Sets up the state left for an expired plug-in, then runs registerLicense on it.
		Bundle plugin = TestBundles.install("cftcard.expired", "1.0.0");
		ApplicationWorkbenchWindowAdvisor.needStopPluginMap.put("cftcard.expired", true);
		ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("扩展功能:cftcard.expired已到使用有效期");
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		TestBundles.call(TestBundles.advisor(), "registerLicense");
		// Drains pending events before the bundle state and status line are checked.
		while (window.getShell().getDisplay().readAndDispatch()) {
		}
		assertEquals(Bundle.UNINSTALLED, plugin.getState());
		CLabel message = null;
		// Looks for the warning CLabel among the status line's children.
		for (Control child : ((Composite) window.getStatusLineManager().getControl()).getChildren()) {
			if (child instanceof CLabel && "有软件功能已过期(点击查看详情)".equals(((CLabel) child).getText())) {
				message = (CLabel) child;
			}
		}
		assertNotNull(message);
		List<Shell> opened = new ArrayList<Shell>();
		TestBundles.whenShellOpens("高级服务许可证书", shell -> {
			opened.add(shell);
			shell.close();
		});
		// Clicking the warning must open the "高级服务许可证书" shell exactly once.
		message.notifyListeners(SWT.MouseDown, new Event());
		assertEquals(1, opened.size());
	}

	@Test
	public void uploadRefusesMissingWronglyNamedAndInvalidFiles() throws Exception {
		// An upload folder beside the installed license holds a wrongly named file and a correctly
		// named file with invalid content.
		File dir = new File(installed.getParentFile(), "upload");
		dir.mkdirs();
		File wrongName = new File(dir, "licence.txt");
		Files.writeString(wrongName.toPath(), "base=x");
		File invalid = new File(dir, "license");
		Files.writeString(invalid.toPath(), "base=x");

		RegisterLicenseDialog dialog = new RegisterLicenseDialog(new Shell());
		// Opening without blocking lets the test drive the dialog.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Control> controls = new ArrayList<Control>();
		collect(dialog.getShell(), controls);
		Text file = (Text) controls.stream().filter(c -> c instanceof Text).findFirst().get();
		Button upload = button(controls, "上传许可证书");
		assertNotNull(button(controls, "取消"));

		// Three refusals in order: no path, a file not named license, and invalid content. None of
		// them may install a license.
		assertEquals("请选择高级服务license许可证书文件", press(upload));
		file.setText(wrongName.getPath());
		assertEquals("请您正确上传示例软件公司下发的以license命名的文件，谢谢", press(upload));
		file.setText(invalid.getPath());
		assertEquals("序列号不正确，注册失败", press(upload));
		assertFalse(installed.exists());
		dialog.close();
	}

	/**
	 * Arms a hook for shells whose parent shell is the licence dialog; it records their non-empty
	 * Label texts and closes them. Returns the last recorded text; if no such shell opened,
	 * get(-1) throws IndexOutOfBoundsException.
	 */
	private static String press(Button button) {
		List<String> messages = new ArrayList<String>();
		TestBundles.whenShellOpens(shell -> shell.getParent() != null
				&& "高级服务许可证书".equals(shell.getParent().getShell().getText()), shell -> {
			List<Control> controls = new ArrayList<Control>();
			collect(shell, controls);
			controls.stream().filter(c -> c instanceof Label && ((Label) c).getText().length() > 0)
					.forEach(c -> messages.add(((Label) c).getText()));
			shell.close();
		});
		button.notifyListeners(SWT.Selection, new Event());
		return messages.get(messages.size() - 1);
	}

	/**
	 * Returns the first Button whose text matches exactly, or null if there is none.
	 */
	static Button button(List<Control> controls, String text) {
		return (Button) controls.stream().filter(c -> c instanceof Button && text.equals(((Button) c).getText()))
				.findFirst().orElse(null);
	}

	/**
	 * Depth-first, with each parent added before its children, so the list follows the widget
	 * tree's order.
	 */
	static void collect(Composite parent, List<Control> controls) {
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				collect((Composite) child, controls);
			}
		}
	}
}
