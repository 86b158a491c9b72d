/*
 * Lazily builds one shared factory that holds a single instance of each service. Every caller of
 * getInstance therefore gets the same service objects, and DataCreatorForSingleShop uses the same
 * operator service as everyone else.
 */
package com.veldanex.server.service;

/**
 * 服务工厂，提供各业务服务
 */
public class ServiceFactory {
	private static ServiceFactory instance;

	private CftOperatorService cftOperatorService = new CftOperatorService();
	private CftTransferService transferService = new CftTransferService();
	private CftLoginService loginService = new CftLoginService();
	private CftPluginService pluginService = new CftPluginService();
	private CftHelpFileService helpFileService = new CftHelpFileService();
	private CftSysParamService sysParamService = new CftSysParamService();
	/**
	 * Field initializers run in declaration order, so this must stay below cftOperatorService.
	 * Placed above it, it would receive null.
	 */
	private DataCreatorForSingleShop dataCreatorForSingleShop = new DataCreatorForSingleShop(cftOperatorService);

	private ServiceFactory() {
	}

	/**
	 * synchronized so two threads calling this first at the same moment cannot each build a
	 * factory with its own set of services.
	 */
	public static synchronized ServiceFactory getInstance() {
		if (instance == null) {
			instance = new ServiceFactory();
		}
		return instance;
	}

	public CftOperatorService getCftOperatorService() {
		return cftOperatorService;
	}

	public CftTransferService getTransferService() {
		return transferService;
	}

	public CftLoginService getLoginService() {
		return loginService;
	}

	public CftPluginService getPluginService() {
		return pluginService;
	}

	public CftHelpFileService getHelpFileService() {
		return helpFileService;
	}

	public CftSysParamService getSysParamService() {
		return sysParamService;
	}

	public DataCreatorForSingleShop getDataCreatorForSingleShop() {
		return dataCreatorForSingleShop;
	}
}
