package PrileZo;

/**
 * Settings of the connection the engine reads, by their property names.
 */
public enum ConfigKey {
    UseRSBTime, ServerSideFunctions
}
