/*
 * Replays each non-blank line of the calls file through UniAppHost and prints, for each call, the
 * activities it started and then its answer. The host keeps one running list of started intents
 * across all calls, so each line's output is only the part of that list added during that call.
 */
package com.talrabex.uniplugin_file;

import android.content.Intent;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: does the uni-app host's part for the calls in -Dcalls=FILE (a @JSMethod name a line, then optionally
 * a space and a JSON object of options), with the device's storage at -Dstorage=DIR. Run it with
 * mvn -q test -Dtest=HostExample -Dcalls=calls.txt -Dstorage=/tmp/sd
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        UniAppHost host = new UniAppHost(new File(System.getProperty("storage", "target/storage")).getAbsoluteFile());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] call = line.trim().split(" ", 2);
            // Recording the size before the call lets the loop below print only this call's
            // intents; without it each line would print earlier starts again.
            int before = host.started.size();
            // Splitting with a limit of 2 keeps any spaces inside the JSON, and a bare method name
            // passes null options.
            String answer = host.call(call[0], call.length > 1 ? JSON.parseObject(call[1]) : null);
            for (Intent intent : host.started.subList(before, host.started.size())) {
                System.out.println("started: " + describe(intent));
                // Only a chooser intent carries EXTRA_INTENT, so for a plain start this is null
                // and the nested lines are skipped.
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (target != null) {
                    System.out.println("    target: " + describe(target));
                    Object[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
                    // A chooser without initial intents gives null here, and the empty array keeps
                    // the loop from failing.
                    for (Object other : initial == null ? new Object[0] : initial) {
                        System.out.println("    initial: " + describe((Intent) other));
                    }
                }
            }
            // An answer of null means the callback was never invoked during the call.
            System.out.println(call[0] + " -> " + answer);
        }
    }

    private static String describe(Intent intent) {
        return "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                + " component=" + (intent.getComponent() == null ? null : intent.getComponent().flattenToShortString())
                + " extras=" + (intent.getExtras() == null ? "{}" : Arrays.toString(intent.getExtras().keySet().toArray()));
    }
}
