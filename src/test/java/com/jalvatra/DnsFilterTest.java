/*
 * Checks DnsFilter's rules through shouldBlock and isAllowed: exact and subdomain matches against
 * listed names, keyword matches, the allowlist taking precedence over both, and the names loaded
 * from the ad-domains.txt asset. Each test gets a fresh filter built on the Robolectric
 * application context, which also supplies the asset.
 */
package com.jalvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

/** Job 19: the blocklist from the asset and the built-in list, with the allowlist over both. */
@RunWith(RobolectricTestRunner.class)
public class DnsFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DnsFilter filter = new DnsFilter(app);

    @Test
    public void blocksListedNamesTheirSubdomainsAndAdKeywords() {
        assertTrue(filter.shouldBlock("admob.com"));
        // Case and surrounding spaces are ignored.
        assertTrue(filter.shouldBlock(" AdMob.COM "));
        // A deeper subdomain of a listed name is blocked.
        assertTrue(filter.shouldBlock("eu.data.flurry.com"));
        // Blocked by keyword although the name itself is not listed.
        assertTrue(filter.shouldBlock("cdn.my-adserver.example"));
        // A listed name followed by more labels is not its subdomain, so it stays allowed.
        assertFalse(filter.shouldBlock("flurry.com.example"));
        assertFalse(filter.shouldBlock("example.com"));
        assertFalse(filter.shouldBlock(""));
        // Empty and null names are not blocked.
        assertFalse(filter.shouldBlock(null));
    }

    @Test
    public void allowlistWinsOverListedNamesAndKeywords() {
        // The allowlist decides before listed names and keywords are matched.
        assertFalse(filter.shouldBlock("an.facebook.com"));
        assertFalse(filter.shouldBlock("doubleclick.youtube.com"));
        assertTrue(filter.isAllowed("i.ytimg.com"));
        // isAllowed also matches subdomains, but not a name that merely begins with an allowed
        // one.
        assertFalse(filter.isAllowed("ytimg.com.example"));
    }

    @Test
    public void assetLinesAreAddedAndItsCommentsSkipped() throws Exception {
        List<String> lines;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("ad-domains.txt")))) {
            lines = in.lines().collect(Collectors.toList());
        }
        // Rules are the non-empty lines not starting with #; the count below expects each of them
        // to add one beyond the built-in 168.
        List<String> domains = lines.stream().filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
        // Each asset rule blocks a subdomain made by prefixing "x.".
        for (String domain : domains) assertTrue(domain, filter.shouldBlock("x." + domain));
        // The first asset line, lowercased, must not block on its own, since comment lines are
        // skipped.
        assertFalse(filter.shouldBlock(lines.get(0).toLowerCase()));
        // The built-in list holds 168 names once its repeats collapse.
        assertEquals(168 + domains.size(), DnsFilter.getDomainCount(app));
    }
}
