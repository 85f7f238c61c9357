/** Layout of the 128 x 160 screen. */
public interface GameConstants {
    int SCREEN_WIDTH = 128;
    int SCREEN_HEIGHT = 160;
    int BUFFER_WIDTH = 128;

    /**
     * A 100-pixel bar at x 14 leaves 14 pixels on each side of the 128-pixel screen.
     */
    int LOADING_BAR_X = 14;
    int LOADING_BAR_Y = 80;
    int LOADING_BAR_WIDTH = 100;
    int TITLE_TEXT_Y = 120;
    int HELP_DOWN_ARROW_Y = 155;
    int HELP_TEXT_Y = 80;

    int MENU_BASE_Y = 30;
    int PAUSE_MENU_Y = 20;
    /**
     * 12 + 104 + 12 = 128, so the panel is centred horizontally.
     */
    int PANEL_X = 12;
    int PANEL_WIDTH = 104;
    /**
     * Half of the 160-pixel screen height.
     */
    int PANEL_CENTER_Y = 80;
    int MESSAGE_WIDTH = 104;

    /**
     * Horizontal centre of the 128-pixel screen.
     */
    int BANNER_X = 64;
    int BANNER_Y = 58;
    int BANNER_OFFSET_X = 29;
    int BANNER_OFFSET_Y = 50;
    int WIN_LOSE_POS_X = 29;
    int WIN_LOSE_POS_Y = 30;
    int BAR_X = 60;
    int BAR_Y = 65;
    int COMBO_Y = 60;
    int FOOTER_Y = 140;
    int HINT_Y = 145;

    int OPPONENT_PORTRAIT_X = 99;
    int OPPONENT_PORTRAIT_Y = 100;
    int OPPONENT_NAME_X = 126;
    int OPPONENT_NAME_Y = 129;
    int PORTRAIT_X = 4;
    int PORTRAIT_Y = 36;
    int INTRO_TEXT_X = 80;
    int INTRO_TEXT_WIDTH = 88;
    int NAME_X = 18;
    int NAME_Y = 70;
    int RANKING_LEFT_X = 80;
    int RANKING_RIGHT_X = 96;

    int DEFAULT_WIDGET_SEED = 0;
}
