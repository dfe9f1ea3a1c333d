package unnamed;

/**
 * Creates the user interface layers and registers them with the {@link SceneManager}.
 * <p>
 * The layers are held privately; the {@code SceneManager} receives a reference to each
 * one under its own key.
 * </p>
 */
public final class HudLoader {
    
    /** The main menu layer, registered as "UI_0". */
    private MainMenu mainMenu = null;
    
    /** The options menu layer, registered as "UI_1". */
    private GameState optionsMenu = null;
    
    /** The heads-up display layer, registered as "UI_2". */
    private Hud hud = null;
    
    /** Input handler registered with the event bus. */
    private CommandHandler inputHandler = new CommandHandler();

    /**
     * Constructs the UI layers and registers them.
     * <ol>
     * <li>Creates the main menu, options menu and HUD layers.</li>
     * <li>Registers each layer with the {@link SceneManager} under "UI_0", "UI_1" and "UI_2".</li>
     * <li>Registers the local {@link CommandHandler} with the {@link EventBus}.</li>
     * </ol>
     * @param scnManager the manager that receives the UI layers
     * @param eventSpace the event bus that receives the input handler
     */
    public HudLoader(SceneManager scnManager, EventBus eventSpace) {
        // 1. Instantiate the UI layers
        mainMenu = new MainMenu();
        // The options menu slot holds a GameState instance, not a dedicated menu class.
        optionsMenu = new GameState();
        hud = new Hud();

        // 2. Register with SceneManager using built-in numbering.
        scnManager.register("UI_0", mainMenu);
        scnManager.register("UI_1", optionsMenu);
        scnManager.register("UI_2", hud);

        // 3. Register the internal input handler to the global EventBus
        eventSpace.register(inputHandler);
    }
}
