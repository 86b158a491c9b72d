package com.veldanex.server.service;

/**
 * 系统参数服务；登录时取得以提前初始化
 */
public class CftSysParamService {
}
