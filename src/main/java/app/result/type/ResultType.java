/*
 * Holds shared constants: a save-folder path, ACTION_ codes 1 to 12, TYPE_ codes for parsed result
 * kinds (which HistoryAdapter maps to icons), and store ACTION_ codes 13 to 23. Every field is
 * public, static and not final, so any code can reassign it.
 */
package app.result.type;

public class ResultType {
    public static String SAVE_FOLDER = "Download/SuperbReader";

    /**
     * Action codes 1 to 12 are distinct from each other.
     */
    public static int ACTION_SEARCH = 1;
    public static int ACTION_CALL = 2;
    public static int ACTION_ADD_CONTACT = 3;
    public static int ACTION_VISIT = 4;
    public static int ACTION_SEND_EMAIL = 5;
    public static int ACTION_SEND_SMS = 6;
    public static int ACTION_WIFI = 7;
    public static int ACTION_GEO = 8;
    public static int ACTION_SHOPPING = 9;
    public static int ACTION_BOOK_SEARCH = 10;
    public static int ACTION_FIND_DIRECTION = 11;
    public static int ACTION_ADD_EVENT = 12;

    /**
     * TYPE_PLAIN_TEXT (5) and TYPE_ISBN (12) use the same numbers as ACTION_SEND_EMAIL and
     * ACTION_ADD_EVENT.
     */
    public static int TYPE_PLAIN_TEXT = 5;
    public static int TYPE_ISBN = 12;

    /**
     * TYPE_ codes run from 1 to 11 and skip 5, which is TYPE_PLAIN_TEXT; with TYPE_ISBN at 12,
     * each kind of result has its own number. The store codes continue from 13 to 23, above every
     * other code in this class.
     */
    public static int TYPE_WEB = 1, TYPE_VIDEO = 2, TYPE_CALL = 3, TYPE_EMAIL = 4,
            TYPE_BARCODE = 6, TYPE_WIFI = 7, TYPE_SMS = 8,
            TYPE_VCARD = 9, TYPE_LOCATION = 10,
            TYPE_EVENT = 11, ACTION_AMAZON = 13, ACTION_EBAY = 14,
            ACTION_FLIPKART = 15, ACTION_OTTO = 16, ACTION_OZON = 17,
            ACTION_RAKUTEN = 18, ACTION_TESCO = 19, ACTION_TAOBAO = 20,
            ACTION_WOOLWORTHS = 21, ACTION_WALMART = 22, ACTION_MERCADO_LIVRE = 23;
}
