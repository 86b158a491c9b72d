/*
 * At workbench startup, turns off the p2 scheduler's own automatic update and then, unless the
 * neverAutoUpdate preference is set, registers update sites with the provisioning agent and queues
 * a headless update. The sites come from an XML file inside the bundle: getUpdateSiteInBundleFile
 * gives its path, addSites reads each site entry, and addUpdateSite loads each site as both a
 * metadata and an artifact repository. Sites are added synchronously before the update is queued,
 * so they are already known when the update runs.
 */
package com.veldanex.base.startup;

import com.veldanex.base.Activator;
import com.veldanex.base.common.P2Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
public class AutoUpdate implements IStartup {

	@Override
	public void earlyStartup() {
		runAutoUpdate();
	}

	private void runAutoUpdate() {

		// 关闭p2自带的自动升级功能
		IPreferenceStore pref = AutomaticUpdatePlugin.getDefault().getPreferenceStore();
		// This runs before the preference check, so the built-in scheduler is switched off even
		// when neverAutoUpdate makes the method return early.
		pref.setValue("enabled", false);

		// 判断本地配置文件是否存在记录需要不再自动升级,存在则返回
		IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore(); // 获得项目偏好设置操作对象
		// getBoolean returns false for a key that was never stored, so updates run unless the
		// preference was explicitly set to true.
		boolean neverAutoUpdate = prefStore.getBoolean("neverAutoUpdate");
		if (neverAutoUpdate)
			return;

		final IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper
				.getService(Activator.getDefault().getBundle().getBundleContext(), IProvisioningAgent.SERVICE_NAME);
		// 这里将bundle中配置文件的UpdateSite地址加载到IProvisioningAgent中
		addSites(agent);

		// asyncExec queues the update on the UI thread and returns at once, so earlyStartup does
		// not wait for the update to finish.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				P2Util.headlessUpdate(agent);
			}
		});
	}

	/**
	 * 为ProvisioningAgent添加升级站点
	 * 
	 * @param provisioningAgent
	 */
	private void addSites(IProvisioningAgent provisioningAgent) {

		SAXReader saxReader = new SAXReader();
		Document document = null;
		try {
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A missing or unparsable file ends up in the outer catch, and then no site is added.
			document = saxReader.read(new File(getUpdateSiteInBundleFile()));
			Element root = document.getRootElement();
			// Each site child of the root element supplies a name attribute and a url attribute.
			for (Iterator<?> it = root.elementIterator("site"); it.hasNext();) {
				Element e = (Element) it.next();
				String name = e.attributeValue("name");
				String url = e.attributeValue("url");
				// 一个站点加载失败时，其余站点照常添加
				try {
					addUpdateSite(provisioningAgent, url, name);
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将指定升级站点添加到IProvisioningAgent中
	 * 
	 * @param provisioningAgent
	 * @param url
	 * @param name
	 * @throws InvocationTargetException
	 */
	private void addUpdateSite(IProvisioningAgent provisioningAgent, String url, String name)
			throws InvocationTargetException {

		// ensure that we can get hold of required services
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) (provisioningAgent
				.getService(IMetadataRepositoryManager.SERVICE_NAME));
		// A missing service is wrapped in InvocationTargetException, so the caller's per-site
		// catch handles it like a load failure.
		if (metadataManager == null) {
			Throwable exception = new Throwable("Could not load Metadata Repository Manager"); //$NON-NLS-1$
			exception.fillInStackTrace();
			throw new InvocationTargetException(exception);
		}

		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) provisioningAgent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
		if (artifactManager == null) {
			Throwable exception = new Throwable("Could not load Artifact Repository Manager"); //$NON-NLS-1$
			exception.fillInStackTrace();
			throw new InvocationTargetException(exception);
		}

		try {
			// Add repositories unless already known.
			URI repoLocation = new URI(url);

			// The contains check skips loading a location the manager already knows, so a repeated
			// url is not loaded again.
			if (!metadataManager.contains(repoLocation)) {
				metadataManager.loadRepository(repoLocation, null);
			}

			// If the metadata load above throws, this artifact load is skipped for that site.
			if (!artifactManager.contains(repoLocation)) {
				artifactManager.loadRepository(repoLocation, null);
			}

		} catch (ProvisionException pe) {
			// Both checked exceptions are wrapped into one type, so addSites needs only one catch
			// per site, for example for a malformed url.
			throw new InvocationTargetException(pe);
		} catch (URISyntaxException e) {
			throw new InvocationTargetException(e);
		}
	}

	private String getUpdateSiteInBundleFile() throws IOException {
		Bundle bundle = Platform.getBundle("cftcard.prototype");
		// toFileURL can extract the entry to a local file when the bundle is packed, which lets
		// java.io.File open it.
		return FileLocator.toFileURL(bundle.getEntry("UpdateSite.xml")).getFile();
	}
}
