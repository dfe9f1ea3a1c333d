package unnamed;

/**
 * Game's name for the input class; all input lives in ConfigFlags.
 */
public class InputState extends ConfigFlags {
}
