package dev.quaberia.horizons.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuIntegration implements ModMenuApi {
	/** Opens the tabbed settings screens, starting on the Sky tab */
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		// SettingsTabs.open takes the parent screen, which is the factory's one argument.
		return SettingsTabs::open;
	}
}
