/*
 * Keeps the ConfigSource passed at construction in a private final field.
 */
package app.config;

import config.ConfigSource;

public class ConfigHolder {
    private final ConfigSource config;

    public ConfigHolder(ConfigSource config) {
        this.config = config;
    }
}
