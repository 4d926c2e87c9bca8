/*
 * Builds shop search URL templates, choosing a country-specific Amazon, eBay or Google host from
 * the country code of the device locale. buildSearchUrl maps an action constant to a fixed https
 * template whose single %s marks where the query text goes. Only the Amazon and eBay entries
 * depend on the locale, through the private domain lookups. googleDomain applies the same kind of
 * lookup for Google hosts and is public, though buildSearchUrl does not call it.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;

import app.result.type.ResultType;

public class StoreUrls {
    private static String amazonDomain(Context context){
        String amzDomain;
        // A string switch compares with equals, so the match is case-sensitive; Locale reports
        // country codes in upper case, which matches the labels below.
        switch (context.getResources().getConfiguration().locale.getCountry()) {
            case "AE":
                amzDomain = "www.amazon.ae";
                break;
            case "NL":
                amzDomain = "www.amazon.nl";
                break;
            case "SG":
                amzDomain = "www.amazon.sg";
                break;
            case "FR":
                amzDomain = "www.amazon.fr";
                break;
            case "IT":
                amzDomain = "www.amazon.it";
                break;
            case "TR":
                amzDomain = "www.amazon.com.tr";
                break;
            case "MX":
                amzDomain = "www.amazon.com.mx";
                break;
            case "CN":
                amzDomain = "www.amazon.cn";
                break;
            case "CA":
                amzDomain = "www.amazon.ca";
                break;
            case "GB":
                amzDomain = "www.amazon.co.uk";
                break;
            case "IN":
                amzDomain = "www.amazon.in";
                break;
            case "AU":
                amzDomain = "www.amazon.com.au";
                break;
            case "DE":
                amzDomain = "www.amazon.de";
                break;
            case "JP":
                amzDomain = "www.amazon.co.jp";
                break;
            case "BR":
                amzDomain = "www.amazon.com.br";
                break;
            case "ES":
                amzDomain = "www.amazon.es";
                break;
            // Covers every country without its own Amazon entry here, such as PL, which only the
            // eBay and Google lookups handle.
            default:
                amzDomain = "www.amazon.com";
                break;

        }
        return amzDomain;
    }

    private static String ebayDomain(Context context){
        String ebayDomain;
        // The locale is read again on each call, so a configuration change takes effect on the
        // next call.
        switch (context.getResources().getConfiguration().locale.getCountry()) {
            case "NL":
                ebayDomain = "www.ebay.nl";
                break;
            case "SG":
                ebayDomain = "www.ebay.com.sg";
                break;
            case "FR":
                ebayDomain = "www.ebay.fr";
                break;
            case "IT":
                ebayDomain = "www.ebay.it";
                break;
            case "CN":
                ebayDomain = "www.ebay.com.cn";
                break;
            case "CA":
                ebayDomain = "www.ebay.ca";
                break;
            case "GB":
                ebayDomain = "www.ebay.co.uk";
                break;
            case "AU":
                ebayDomain = "www.ebay.com.au";
                break;
            case "DE":
                ebayDomain = "www.ebay.de";
                break;
            case "ES":
                ebayDomain = "www.ebay.es";
                break;
            case "PL":
                ebayDomain = "www.ebay.pl";
                break;
            default:
                ebayDomain = "www.ebay.com";
                break;

        }
        return ebayDomain;
    }

    public static String googleDomain(Context context){
        String ggDomain;
        switch (context.getResources().getConfiguration().locale.getCountry()) {
            case "AE":
                ggDomain = "www.google.ae";
                break;
            case "BG":
                ggDomain = "www.google.bg";
                break;
            case "NL":
                ggDomain = "www.google.nl";
                break;
            case "SG":
                ggDomain = "www.google.com.sg";
                break;
            case "FR":
                ggDomain = "www.google.fr";
                break;
            case "GR":
                ggDomain = "www.google.gr";
                break;
            case "ID":
                ggDomain = "www.google.co.id";
                break;
            case "IT":
                ggDomain = "www.google.it";
                break;
            case "KR":
                ggDomain = "www.google.co.kr";
                break;
            case "PL":
                ggDomain = "www.google.pl";
                break;
            case "PT":
                ggDomain = "www.google.pt";
                break;
            case "TR":
                ggDomain = "www.google.com.tr";
                break;
            case "UA":
                ggDomain = "www.google.com.ua";
                break;
            case "MX":
                ggDomain = "www.google.com.mx";
                break;
            case "CN":
                ggDomain = "www.google.cn";
                break;
            case "CA":
                ggDomain = "www.google.ca";
                break;
            case "GB":
                ggDomain = "www.google.co.uk";
                break;
            case "IN":
                ggDomain = "www.google.co.in";
                break;
            case "AU":
                ggDomain = "www.google.com.au";
                break;
            case "DE":
                ggDomain = "www.google.de";
                break;
            case "JP":
                ggDomain = "www.google.co.jp";
                break;
            case "BR":
                ggDomain = "www.google.com.br";
                break;
            case "RU":
                ggDomain = "www.google.ru";
                break;
            case "ES":
                ggDomain = "www.google.es";
                break;
            default:
                ggDomain = "www.google.com";
                break;

        }
        return ggDomain;
    }

    public static String buildSearchUrl(Activity context, int action){
        // Each branch compares action with ==, so the first constant equal to it decides the
        // template.
        if(action == ResultType.ACTION_AMAZON)
            return "https://" + amazonDomain(context.getApplicationContext()) + "/s?k=%s";
        else if(action == ResultType.ACTION_EBAY)
            return "https://" + ebayDomain(context.getApplicationContext()) + "/sch/i.html?_nkw=%s";
        else if(action == ResultType.ACTION_FLIPKART)
            return "https://www.flipkart.com/search?q=%s";
        else if(action == ResultType.ACTION_OTTO)
            return "https://www.otto.de/suche/%s";
        else if(action == ResultType.ACTION_OZON)
            return "https://www.ozon.ru/search/?from_global=true&text=%s";
        else if(action == ResultType.ACTION_RAKUTEN)
            return "https://search.corp.rakuten.ne.jp/ja_all/search.x?q=%s";
        else if(action == ResultType.ACTION_TESCO)
            return "https://www.tesco.com/groceries/en-GB/search?query=%s";
        else if(action == ResultType.ACTION_TAOBAO)
            return "https://s.taobao.com/search?q=%s";
        else if(action == ResultType.ACTION_WOOLWORTHS)
            return "https://www.woolworths.com.au/shop/search/zeroresult?searchTerm=%s";
        else if(action == ResultType.ACTION_WALMART)
            return "https://www.walmart.com/search/?query=%s";
        else if(action == ResultType.ACTION_MERCADO_LIVRE)
            return "https://lista.mercadolivre.com.br/%s";
        // An action that matches none of the constants gives an empty string, not null.
        return "";
    }


}
