package app.result.type;

/**
 * These fields are not final, so the values can be reassigned at runtime.
 */
public class ResultType {
    public static String SAVE_FOLDER = "Download/SuperbReader";

    public static int ACTION_1_ALT = 1;
    public static int ACTION_2_ALT = 2;
    public static int ALT_ACTION_3 = 3;
    public static int ALT_ACTION_4 = 4;
    public static int ALT_ACTION_5 = 5;
    public static int ALT_ACTION_6 = 6;
    public static int ALT_ACTION_7 = 7;
    public static int ALT_ACTION_8 = 8;
    public static int ALT_ACTION_9 = 9;
    public static int ALT_ACTION_10 = 10;
    public static int ALT_ACTION_11 = 11;
    public static int ALT_ACTION_12 = 12;

    /**
     * TYPE_PLAIN_TEXT (5) and TYPE_BARCODE_ALT (12) use the same numbers as ALT_ACTION_5 and
     * ALT_ACTION_12.
     */
    public static int TYPE_PLAIN_TEXT = 5;
    public static int TYPE_BARCODE_ALT = 12;

    public static int TYPE_WEB = 1, TYPE_VIDEO = 2, TYPE_CALL = 3, TYPE_EMAIL = 4,
            TYPE_BARCODE = 6, TYPE_WIFI = 7, TYPE_SMS = 8,
            TYPE_VCARD = 9, TYPE_LOCATION = 10,
            TYPE_EVENT = 11, ACTION_13 = 13, ACTION_14 = 14,
            ACTION_15 = 15, ACTION_16 = 16, ACTION_17 = 17,
            ACTION_18 = 18, ACTION_19 = 19, ACTION_20 = 20,
            ACTION_21 = 21, ACTION_22 = 22, ACTION_23 = 23;

    public static int ACTION_SEARCH = ACTION_1_ALT, ACTION_CALL = ACTION_2_ALT,
            ACTION_ADD_CONTACT = ALT_ACTION_3, ACTION_VISIT = ALT_ACTION_4,
            ACTION_SEND_EMAIL = ALT_ACTION_5, ACTION_SEND_SMS = ALT_ACTION_6,
            ACTION_WIFI = ALT_ACTION_7, ACTION_GEO = ALT_ACTION_8,
            ACTION_SHOPPING = ALT_ACTION_9, ACTION_BOOK_SEARCH = ALT_ACTION_10,
            ACTION_FIND_DIRECTION = ALT_ACTION_11, ACTION_ADD_EVENT = ALT_ACTION_12;

    public static int ACTION_AMAZON = ACTION_13, ACTION_EBAY = ACTION_14,
            ACTION_FLIPKART = ACTION_15, ACTION_OTTO = ACTION_16,
            ACTION_OZON = ACTION_17, ACTION_RAKUTEN = ACTION_18,
            ACTION_TESCO = ACTION_19, ACTION_TAOBAO = ACTION_20,
            ACTION_WOOLWORTHS = ACTION_21, ACTION_WALMART = ACTION_22,
            ACTION_MERCADO_LIVRE = ACTION_23;

    public static int SEARCH_AMAZON = ACTION_AMAZON, SEARCH_EBAY = ACTION_EBAY,
            SEARCH_FLIPKART = ACTION_FLIPKART, SEARCH_OTTO = ACTION_OTTO,
            SEARCH_OZON = ACTION_OZON, SEARCH_RAKUTEN = ACTION_RAKUTEN,
            SEARCH_TESCO = ACTION_TESCO, SEARCH_TAOBAO = ACTION_TAOBAO,
            SEARCH_WOOLWORTHS = ACTION_WOOLWORTHS, SEARCH_WALMART = ACTION_WALMART,
            SEARCH_MERCADOLIVRE = ACTION_MERCADO_LIVRE;
}
