/*
 * Gathers connection-wide constants, mutable static settings and small enums that map server
 * strings and integer codes to typed values. getMarketID turns an app-factory market name into a
 * market type code. The ProductKind and IssueAvailability lookups translate codes in both
 * directions, and IssueAvailability also builds a four-character filter code from its bit flags.
 * The public static fields are plain mutable state, shared by any class that reads or assigns
 * them.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionGlobals
{
    public static final String APP_FACTORY_MARKET_GOOGLE = "google";
    public static final String APP_FACTORY_MARKET_AMAZON = "amazon";
    public static final String MARKET_TYPE_GOOGLE_PLAY = "2";
    public static final String MARKET_TYPE_AMAZON_APPSTORE = "4";

    protected static String DPCONNECTION_VERSION = "10";
    /**
     * Starts as the Google Play code and, being public and non-final, can be reassigned at
     * runtime.
     */
    public static String MARKET_TYPE_ID = MARKET_TYPE_GOOGLE_PLAY;
    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;
    /**
     * Shared mutable list that stays empty until other code adds licence types.
     */
    public static List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

    private ConnectionGlobals()
    {
    }

    @Nullable
    public static String getMarketID(@Nullable String appFactoryPublicMarket)
    {
        // Null or empty input falls back to Google Play: getMarketID(null) and
        // getMarketID("google") both return "2", "amazon" returns "4", and any other name returns
        // null.
        String marketID = null;
        if (TextUtils.isEmpty(appFactoryPublicMarket) || APP_FACTORY_MARKET_GOOGLE.equals(appFactoryPublicMarket))
        {
            marketID = MARKET_TYPE_GOOGLE_PLAY;
        }
        else if (APP_FACTORY_MARKET_AMAZON.equals(appFactoryPublicMarket))
        {
            marketID = MARKET_TYPE_AMAZON_APPSTORE;
        }

        return marketID;
    }

    protected static enum AFDPPortalType
    {
        AFDPPortalTypeUnknown, AFDPPortalTypeAVE, AFDPPortalTypeQuark
    }

    public static enum ProductKind
    {
        /**
         * Subscription and Unknown carry the codes 1 and 1000; getProductKind(int) maps only 0 and
         * 1 back, so 1000 or any other number gives Unknown.
         */
        Issue(0), Subscription(1), Unknown(1000);

        private int _productKind;

        ProductKind(int eProductKind)
        {
            this._productKind = eProductKind;
        }

        public int getProductKind()
        {
            return this._productKind;
        }

        public static ProductKind getProductKind(String kind)
        {
            ProductKind result = Unknown;

            // Any string other than exactly "ISSUE_PRODUCT" (case-sensitive) becomes Subscription,
            // so this overload never returns Unknown; a null kind throws NullPointerException.
            if (kind.contentEquals("ISSUE_PRODUCT"))
            {
                result = Issue;
            }
            else
            {
                result = Subscription;
            }
            return result;
        }

        public static ProductKind getProductKind(int kind)
        {
            ProductKind result = Unknown;

            switch (kind)
            {
                case 0:
                    result = Issue;
                    break;

                case 1:
                    result = Subscription;
                    break;

                default:
                    break;
            }

            return result;
        }
    }

    public enum IssueImageType
    {
        AFDPConnectionIssueImageThumb, AFDPConnectionIssueImageMiniThumb, AFDPConnectionIssueImagePreview, AFDPConnectionIssueImageSummary
    }

    public static enum IssueAvailability
    {
        /**
         * The first four named flags hold single bits 1, 2, 4 and 8, which getFilterCode tests one
         * by one; All is written as 0x015, the same number as the 0x15 that the int lookup
         * matches.
         */
        Unknown(0x00), RemoveFromSale(0x01), ComingSoon(0x02), SoldOut(0x04), ReadyForSale(0x08), All(0x015);

        private int _issueAvailability;

        IssueAvailability(int eValue)
        {
            this._issueAvailability = eValue;
        }

        public int getIssueAvailability()
        {
            return this._issueAvailability;
        }

        public static IssueAvailability getIssueAvailability(String eValue)
        {
            // Name matching ignores case; unmatched names, including "Unknown", leave the result
            // as Unknown.
            IssueAvailability issueAvailability = Unknown;

            if (eValue.equalsIgnoreCase("SoldOut"))
            {
                issueAvailability = SoldOut;
            }
            else if (eValue.equalsIgnoreCase("RemoveFromSale"))
            {
                issueAvailability = RemoveFromSale;
            }
            else if (eValue.equalsIgnoreCase("ComingSoon"))
            {
                issueAvailability = ComingSoon;
            }
            else if (eValue.equalsIgnoreCase("ReadyForSale"))
            {
                issueAvailability = ReadyForSale;
            }
            else if (eValue.equalsIgnoreCase("All"))
            {
                issueAvailability = All;
            }

            return issueAvailability;
        }

        public static IssueAvailability getIssueAvailability(int eValue)
        {
            IssueAvailability issueAvailability = Unknown;

            // Only the exact code of a named value maps back, so a combined value such as 0x0A
            // gives Unknown.
            switch (eValue)
            {
                case 0x01:
                    issueAvailability = RemoveFromSale;
                    break;
                case 0x02:
                    issueAvailability = ComingSoon;
                    break;
                case 0x04:
                    issueAvailability = SoldOut;
                    break;
                case 0x08:
                    issueAvailability = ReadyForSale;
                    break;
                case 0x15:
                    issueAvailability = All;
                    break;
                default:
                    break;
            }

            return issueAvailability;
        }

        public String getFilterCode()
        {
            // Unknown, whose value is 0, takes the per-flag branch and gives "0000".
            String result = "";

            // Only the All value yields "1111" and skips
            // the per-flag encoding below.
            if (_issueAvailability == All._issueAvailability)
            {
                result = "1111";
            }
            else
            {
                // Each flag is tested with a bitwise AND against its single-bit value; the four
                // results fill the code in the order ready, coming soon, removed, sold out.
                boolean isReadyForSale = (_issueAvailability & ReadyForSale._issueAvailability) != 0;
                boolean isComingSoon = (_issueAvailability & ComingSoon._issueAvailability) != 0;
                boolean isRemoveFromSale = (_issueAvailability & RemoveFromSale._issueAvailability) != 0;
                boolean isSoldOut = (_issueAvailability & SoldOut._issueAvailability) != 0;

                // Every value other than All reaches this point. For example, 0x08
                // gives "1000" and 0x02 gives "0100".
                result = "" + (isReadyForSale ? "1" : "0") + (isComingSoon ? "1" : "0") + (isRemoveFromSale ? "1" : "0")
                        + (isSoldOut ? "1" : "0");
            }

            return result;
        }
    }
}
