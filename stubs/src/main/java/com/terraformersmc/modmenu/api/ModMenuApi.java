// Stand-in for ModMenu's ModMenuApi (not served by any registry here): the "modmenu" entrypoint that hands out a settings screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
