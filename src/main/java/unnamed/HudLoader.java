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
    
    /** The game scene layer, registered as "UI_1". */
    private GameState gameState = null;
    
    /** The heads-up display layer, registered as "UI_2". */
    private Hud hud = null;
    
    /** Script command handler registered with the event bus. */
    private CommandHandler commandHandler = new CommandHandler();

    /**
     * Constructs the UI layers and registers them.
     * <ol>
     * <li>Creates the main menu, game scene and HUD layers.</li>
     * <li>Registers each layer with the {@link SceneManager} under "UI_0", "UI_1" and "UI_2".</li>
     * <li>Registers the local {@link CommandHandler} with the {@link EventBus}.</li>
     * </ol>
     * @param scnManager the manager that receives the UI layers
     * @param eventBus the event bus that receives the command handler
     */
    public HudLoader(SceneManager scnManager, EventBus eventBus) {
        // 1. Instantiate the UI layers
        mainMenu = new MainMenu();
        gameState = new GameState();
        hud = new Hud();

        // 2. Register with SceneManager using built-in numbering.
        scnManager.register("UI_0", mainMenu);
        scnManager.register("UI_1", gameState);
        scnManager.register("UI_2", hud);

        // 3. Register the internal command handler to the global EventBus
        eventBus.register(commandHandler);
    }
}
