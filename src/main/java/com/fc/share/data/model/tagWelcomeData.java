/*
 * Wraps a list of welcome-picture schedules that reuses tagLoginInfor.WelcomeConfig.
 */
package com.fc.share.data.model;

import java.util.List;

public class tagWelcomeData {
	public List<tagLoginInfor.WelcomeConfig> welcomeCfgList;
}
