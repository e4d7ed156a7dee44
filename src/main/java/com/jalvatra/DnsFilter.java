/*
 * Decides whether a DNS query name should be blocked, using an in-memory set of blocked names and
 * a separate set of allowed names. The constructor fills the block set from a bundled text asset
 * and then a built-in list, and fills the allow set last. shouldBlock checks in this order: the
 * allow set (the exact name or any parent suffix), the exact name in the block set, its parent
 * suffixes, and then substrings from a fixed pattern list. getDomainCount builds a whole new
 * filter on each call to report the size of the block set.
 */
package com.jalvatra;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * DNS-based ad domain filter.
 * Loads blocklist from assets and provides fast lookup.
 */
public class DnsFilter {
    /**
     * Log tag used for the load count and asset errors.
     */
    private static final String TAG = "DnsFilter";
    /**
     * Lowercase domain names from the asset and the built-in list; because it is a set, names that
     * appear more than once count once.
     */
    private final Set<String> blocklist = new HashSet<>();
    /**
     * Entries here take precedence over every block rule, because shouldBlock consults this set
     * first; a name present in both sets is therefore never blocked.
     */
    private final Set<String> allowlist = new HashSet<>();

    /**
     * Loading runs first so the logged count covers both sources; the pattern rules in shouldBlock
     * are not counted. If the asset cannot be read, the built-in list still loads.
     */
    public DnsFilter(Context context) {
        loadFromAssets(context);
        loadDefaults();
        loadAllowlist();
        Log.d(TAG, "Loaded " + blocklist.size() + " domains");
    }

    /**
     * Entries are stored as written, with no lowercasing; they only match queries that are already
     * lowercase, which shouldBlock ensures before it calls isAllowed.
     */
    private void loadAllowlist() {
        // Core ecosystem services that should ALWAYS be allowed
        String[] allow = {
            "youtube.com",
            "googlevideo.com",
            "ytimg.com",
            "ggpht.com",
            "googleapis.com",
            "gstatic.com",
            "googleusercontent.com",
            "imo.im",
            "imo.tv",
            "whatsapp.com",
            "whatsapp.net",
            "facebook.com",
            "fbcdn.net",
            "instagram.com",
            "twitter.com",
            "twimg.com",
            "tiktok.com",
            "tiktokv.com",
            "netflix.com",
            "nflxvideo.net",
            "microsoft.com",
            "apple.com",
            "icloud.com"
        };
        // An entry also allows every subdomain, since isAllowed walks the parent suffixes of the
        // query.
        for (String domain : allow) {
            allowlist.add(domain);
        }
    }

    /**
     * Reads one domain per line, trims and lowercases it, and skips blank lines and lines starting
     * with '#'. Any exception is logged and swallowed, so the set keeps whatever lines were read
     * before the failure.
     */
    private void loadFromAssets(Context context) {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("ad-domains.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // Each line is stored whole, with no further parsing.
                    blocklist.add(line);
                }
            }
            reader.close();
        } catch (Exception e) {
            // A missing or unreadable asset is not fatal; the built-in list below still fills the
            // set.
            Log.e(TAG, "Could not load asset file: " + e.getMessage());
        }
    }

    /**
     * Built-in names added after the asset; lowercasing keeps them consistent with the lookups,
     * and repeats within this list or with the asset merge into one entry.
     */
    private void loadDefaults() {
        String[] defaults = {
                // === Google Ad & Analytics ===
                "googleads.g.doubleclick.net",
                "pagead2.googlesyndication.com",
                "adservice.google.com",
                "googleadservices.com",
                "ad.doubleclick.net",
                "pubads.g.doubleclick.net",
                "tpc.googlesyndication.com",
                "ade.googlesyndication.com",
                "partner.googleadservices.com",
                "afs.googlesyndication.com",
                "www.googleadservices.com",
                "video-ad-stats.googlesyndication.com",
                "pagead-tpc.l.google.com",
                "static.doubleclick.net",
                "m.doubleclick.net",
                "mediavisor.doubleclick.net",
                "googletagservices.com",

                // === Facebook / Meta Ads ===
                "an.facebook.com",
                "connect.facebook.net",
                "pixel.facebook.com",

                // === AdMob ===
                "admob.com",
                "a.admob.com",
                "media.admob.com",
                "mediation.admob.com",
                "sdk.admob.com",

                // === Unity Ads ===
                "unityads.unity3d.com",
                "ads.unity3d.com",
                "auction.unityads.unity3d.com",
                "config.unityads.unity3d.com",
                "adserver.unityads.unity3d.com",
                "cdp.cloud.unity3d.com",
                "config.uca.cloud.unity3d.com",
                "publisher-event.unityads.unity3d.com",

                // === AppLovin ===
                "applovin.com",
                "a.applovin.com",
                "d.applovin.com",
                "assets.applovin.com",
                "pdn.applovin.com",
                "ms.applovin.com",
                "rt.applovin.com",
                "img.applovin.com",
                "lnk.applovin.com",

                // === ironSource / SupersonicAds ===
                "ironsrc.com",
                "supersonicads.com",
                "init.supersonicads.com",
                "events.ironsrc.com",
                "ads.ironsrc.com",
                "outcome-ssp.supersonicads.com",

                // === Chartboost ===
                "chartboost.com",
                "live.chartboost.com",
                "a.chartboost.com",
                "da.chartboost.com",

                // === Vungle ===
                "vungle.com",
                "api.vungle.com",
                "ads.api.vungle.com",
                "cdn.vungle.com",
                "ingest.vungle.com",

                // === InMobi ===
                "inmobi.com",
                "w.inmobi.com",
                "config.inmobi.com",
                "sdktm.w.inmobi.com",
                "i.w.inmobi.com",

                // === MoPub ===
                "mopub.com",
                "ads.mopub.com",

                // === Tapjoy ===
                "tapjoy.com",
                "ws.tapjoyads.com",
                "rpc.tapjoy.com",
                "events.tapjoy.com",

                // === AdColony ===
                "adcolony.com",
                "ads30.adcolony.com",
                "adc3-launch.adcolony.com",
                "events3.adcolony.com",

                // === Moloco ===
                "moloco.com",
                "ad.moloco.com",
                "api-ad.moloco.com",

                // === Fyber ===
                "fyber.com",
                "ad.fyber.com",
                "ia.fyber.com",

                // === Digital Turbine ===
                "digitalturbine.com",
                "dt-cdn.net",

                // === Smaato ===
                "smaato.com",
                "smaato.net",
                "soma.smaato.com",
                "ad.smaato.net",
                "s.smaato.com",

                // === Mintegral / Mobvista ===
                "mintegral.com",
                "rayjump.com",
                "mintegral.net",
                "cdn-adn.mintegral.com",

                // === Pangle / ByteDance ===
                "pangle.io",
                "pangleglobal.com",
                "tiktokv.com",
                "bytedance.com",
                "byteoversea.com",
                "mon.musical.ly",
                "log.byteoversea.com",

                // === Sigmob / Liftoff / StartApp / Kidoz / AdTiming ===
                "sigmob.com",
                "s.sigmob.com",
                "liftoff.io",
                "a.liftoff.io",
                "startapp.com",
                "startappservice.com",
                "kidoz.net",
                "adtiming.com",
                "om.adtiming.com",

                // === Analytics & Tracking ===
                "google-analytics.com",
                "analytics.google.com",
                "ssl.google-analytics.com",
                "stats.g.doubleclick.net",
                "googletagmanager.com",
                "app-measurement.com",
                "firebase-settings.crashlytics.com",
                "mixpanel.com",
                "flurry.com",
                "amplitude.com",
                "adjust.com",
                "appsflyer.com",
                "segment.com",
                "crashlytics.com",
                "fabric.io",

                // === Major Ad Networks ===
                "taboola.com",
                "outbrain.com",
                "criteo.com",
                "advertising.com",
                "openx.net",
                "pubmatic.com",
                "rubiconproject.com",
                "appnexus.com",
                "adnxs.com",
                "amazon-adsystem.com",
                "media.net",
                "bidswitch.net",
                "indexww.com",
                "casalemedia.com",
                "sharethrough.com",
                "smartadserver.com",
                "popads.net",
                "popcash.net",
                "propellerads.com",
                "adcash.com",
                "exoclick.com",
                "adsterra.com",
                "monetag.com",
                "admaven.com",
                "ad-maven.com",
                "hotjar.com",
                "mouseflow.com",
                "crazyegg.com",
                "scorecardresearch.com",
                "quantserve.com",
                "startapp.com",
                "revmob.com",
                "taptica.com",
                "yeahmobi.com",
                "mobvista.com",
                "digitalturbine.com",
                "onesignal.com",
                "pushwoosh.com",

                // === Facebook & Social Ad Platforms ===
                "graph.facebook.com",
                "app-measurement.com",
                "google-analytics.com",

                // === Verification / Measurement SDKs ===
                "moatads.com",
                "doubleverify.com",
                "adsafeprotected.com",
                "serving-sys.com",
                "imrworldwide.com",

                // === Mobile Ad Networks ===
                "aerserv.com",
                "receptiv.io",
                "glispa.com",
                "mobfox.com",
                "adsymptotic.com",
                "trialpay.com"
        };
        // Adds each built-in name, lowercased, to the block set.
        for (String d : defaults) {
            blocklist.add(d.toLowerCase());
        }
    }

    /**
     * Check if a domain should be blocked.
     * Also blocks subdomains -- if "ads.google.com" is in the list,
     * any subdomain like "cdn.ads.google.com" is also blocked.
     */
    public boolean shouldBlock(String queryName) {
        // A null or empty name is never blocked.
        if (queryName == null || queryName.isEmpty()) return false;

        // Normalising to lowercase and trimming whitespace lets the name match the stored entries,
        // which are lowercase.
        String domain = queryName.toLowerCase().trim();

        // Allowlist check - always allow core services
        if (isAllowed(domain)) {
            // An allowed name or subdomain returns here before any block rule, including the
            // substring patterns below.
            return false;
        }

        // Direct match
        if (blocklist.contains(domain)) {
            // Exact match against the loaded names.
            return true;
        }

        // Check parent domains
        // e.g: for "a.b.c.com" also check "b.c.com", "c.com"
        int dotIndex = domain.indexOf('.');
        // For "a.b.c.com" the dots fall at 1, 3 and 5, so the loop tests "b.c.com", "c.com" and
        // finally the bare "com".
        while (dotIndex != -1) {
            String parent = domain.substring(dotIndex + 1);
            if (blocklist.contains(parent)) {
                return true;
            }
            // Search continues after the current dot, so each iteration strips one more leading
            // label.
            dotIndex = domain.indexOf('.', dotIndex + 1);
        }

        // Check if domain contains any known ad keyword patterns
        // This catches subdomains like "xyz.doubleclick.net" even if
        // the specific subdomain is not in the list
        String[] adPatterns = {
                "doubleclick", "googlesyndication", "googleadservices",
                "admob", "unityads", "applovin", "adcolony", "vungle",
                "chartboost", "ironsrc", "mopub", "adserv", "advert",
                "adsystem", "adtrack", "adexchange", "adnetwork",
                "adserver", "adservice", "admanager", "admaster",
                "adbroker", "adbuff", "adform", "adtech", "adnxs",
                "adsrvr", "adroll", "ads.mob", "ad-sdk", "ad-mediation",
                "ad-delivery", "adcash", "popunder", "clickunder",
                "popads", "popcash", "popwin", "redirect", "clicktrack",
                "clickgate", "clickfuse", "propellerads", "propush",
                "pushprofit", "pixel-track", "clickstream", "clickbooth",
                "clickbank", "cpagrip", "cpalead", "coinhive",
                "cryptoloot", "minero", "coinerra", "pushnotif",
                "webpush", "notifpush", "pushame",
                "dns.google", "cloudflare-dns.com", "doh.opendns.com",
                "dns.quad9.net", "doh.cleanbrowsing.org",
                // Ad SDK patterns
                "mintegral", "rayjump", "pangle", "sigmob", "liftoff",
                "moloco", "fyber", "tapjoy", "ironsource", "supersonic",
                "smaato", "startapp", "kidoz", "adtiming", "pangleglobal",
                "mobvista", "mediation", "rewarded-ad", "interstitial",
                "ad-waterfall", "adsdk", "rewardedvideo", "rewarded-video",
                "reward-ad", "banner-ad", "native-ad", "splash-ad",
                "smartadserver", "sharethrough", "pubmatic", "indexexchange",
                "openx.net", "bidswitch"
        };

        // Matching is by plain substring anywhere in the name, not by label; "adserv" matches
        // "myadservice.example.org", and dotted patterns match wherever that sequence appears. Any
        // single hit blocks the name.
        for (String pattern : adPatterns) {
            if (domain.contains(pattern)) {
                return true;
            }
        }

        // If nothing above matched, only these three exact names return true.
        return domain.equals("graph.facebook.com")
                || domain.equals("app-measurement.com")
                || domain.equals("google-analytics.com");
    }

    /**
     * Check if a domain is in the allowlist (should never be blocked).
     */
    public boolean isAllowed(String domain) {
        // Exact match with no normalisation, so callers outside shouldBlock must pass a lowercase,
        // trimmed name.
        if (allowlist.contains(domain)) return true;
        
        // Parent-suffix walk, as in shouldBlock; "r1.sub.example.org" tests "sub.example.org",
        // "example.org" and then "org".
        int dotIndex = domain.indexOf('.');
        while (dotIndex != -1) {
            String parent = domain.substring(dotIndex + 1);
            if (allowlist.contains(parent)) {
                return true;
            }
            dotIndex = domain.indexOf('.', dotIndex + 1);
        }
        return false;
    }

    /**
     * Each call constructs a complete filter, re-reading the asset and rebuilding both sets, and
     * returns the number of distinct blocked names; the pattern list is not included in the count.
     */
    public static int getDomainCount(Context context) {
        DnsFilter filter = new DnsFilter(context);
        return filter.blocklist.size();
    }
}
