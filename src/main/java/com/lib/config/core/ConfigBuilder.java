package com.lib.config.core;

/**
 * The app's small config: whether it is enabled, its mode and whether details are shown. Built
 * with create(), the setters, then apply(), which makes it the current config.
 */
public class ConfigBuilder {
	private static ConfigBuilder current;
	private boolean enabled;
	private int mode;
	private boolean showDetails;

	public static ConfigBuilder create() {
		return new ConfigBuilder();
	}

	public ConfigBuilder setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public ConfigBuilder setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public ConfigBuilder setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
		return this;
	}

	public void apply() {
		current = this;
	}
}
