/*
 * Action bar advisor that adds nothing of its own and only hands the configurer to
 * ActionBarAdvisor.
 */
package com.veldanex.base;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}
}
