/*
 * Drives the SimpleTrade plugin through the console lines of org.bukkit.Server and checks what it
 * prints for each player. Before each test a new server is built and enabled on a fresh temporary
 * folder; restart edits that folder's config.yml and enables another server on it. run clears the
 * captured output first, so each assertion sees only what its own lines printed. Every line passes
 * one tick and "wait n" passes n, at 20 ticks a second, which is how the tests reach timeouts and
 * countdowns.
 */
package org.main.simpleTrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin in the stand-in server, as its console does, and checks what the players see.
 */
class SimpleTradeTest {

    /**
     * JUnit gives each test a new empty folder, which becomes the server root, so the plugin's
     * files sit below plugins/SimpleTrade.
     */
    @TempDir
    File root;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // A new Server also becomes the one that Bukkit's static methods return, so after a
        // restart the plugin reaches the new server.
        server = new Server(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Loads plugin.yml and the plugin's main class from the test classpath.
        server.enable(getClass().getClassLoader());
    }

    /** Changes config.yml in the data folder, then starts a new server on it. */
    private void restart(String old, String replacement) throws Exception {
        Path config = root.toPath().resolve("plugins/SimpleTrade/config.yml");
        // Replaces every occurrence; if the text is not found, the file stays as it was and the
        // test fails only later, on the output.
        Files.writeString(config, Files.readString(config).replace(old, replacement));
        // The same out is kept and not cleared, so the new enable's lines stay until the next run.
        start();
    }

    /** Runs the console lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** alice and bob join, with alice's items in her first slots, and start a trade. */
    private String trade(String... aliceItems) {
        run("join alice", "join bob");
        for (String item : aliceItems) run("give alice " + item);
        // Returns only these two lines' output, since run clears what the joins and gives printed.
        return run("alice /trade bob", "bob /tradeaccept alice");
    }

    private static void has(String output, String... texts) {
        // The failure message is built only when the check fails.
        for (String text : texts) assertTrue(output.contains(text), () -> "missing " + text + " in\n" + output);
    }

    private static void lacks(String output, String... texts) {
        for (String text : texts) assertFalse(output.contains(text), () -> "unexpected " + text + " in\n" + output);
    }

    @Test
    void startWritesConfigAndReadsChangesOnTheNextStart() throws Exception {
        // Read before any run, which would clear the lines printed while enabling.
        has(out.toString(StandardCharsets.UTF_8), "[SimpleTrade] SimpleTrade enabled");
        restart("request_timeout_seconds: 60", "request_timeout_seconds: 3");
        has(run("join alice", "join bob", "alice /trade bob"), "It expires in 3 seconds.");
        // 60 ticks are the 3 seconds at 20 ticks a second.
        has(run("wait 60"), "[alice] [Trade] Your trade request to bob expired.");
    }

    @Test
    void tradeSendsAClickableRequestThatExpires() {
        // Clickable parts print with their command in braces after them.
        has(run("join alice", "join bob", "alice /trade bob"),
                "[alice] [Trade] Trade request sent to bob. It expires in 60 seconds.",
                "[bob] [Trade] alice wants to trade with you. [Accept] {/tradeaccept alice} | [Deny] {/tradedeny alice}");
        // 60 seconds are 1200 ticks; one tick followed the request line and 1190 more make 1191,
        // short of it, while the next 10 reach it.
        lacks(run("wait 1190"), "expired");
        has(run("wait 10"), "[alice] [Trade] Your trade request to bob expired.", "[bob] [Trade] The trade request from alice expired.");
    }

    @Test
    void tradeRefusesWhatItMayNot() {
        run("join alice", "join bob", "join carol");
        has(run("/trade bob"), "[console] [Trade] Only players can trade.");
        has(run("alice /trade", "alice /trade bob carol"), "[alice] [Trade] Usage: /trade <player>");
        has(run("alice /trade dave"), "[alice] [Trade] That player is not online.");
        has(run("alice /trade alice"), "[alice] [Trade] You cannot trade with yourself.");
        // Toggles and blocks carry from line to line: each next line first undoes the last
        // setting, then changes another.
        has(run("alice /tradetoggle", "alice /trade bob"), "[alice] [Trade] Your trades are off.");
        has(run("alice /tradetoggle", "bob /tradetoggle", "alice /trade bob"), "[alice] [Trade] That player has turned trades off.");
        has(run("bob /tradetoggle", "bob /tradeblock alice", "alice /trade bob"), "[alice] [Trade] That player has blocked your trade requests.");
        // carol and alice start a trade, so bob's request to carol is refused.
        has(run("carol /trade alice", "alice /tradeaccept carol", "bob /trade carol"), "[bob] [Trade] You or that player are already trading.");
    }

    @Test
    void tradeAcceptOpensAWindowForBoth() {
        has(trade(), "[alice] [Trade] Trade with bob started.", "[bob] [Trade] Trade with alice started.",
                "[alice] opens Trade: alice | bob", "[bob] opens Trade: bob | alice");
        // Fixed parts of the window: own head at 2, partner's head at 6, Cancel at 48, Accept at
        // 50, panes elsewhere such as 53.
        has(run("alice look"), "[alice] 2: PLAYER_HEAD x1 \"alice\"", "[alice] 6: PLAYER_HEAD x1 \"bob\"",
                "[alice] 48: RED_STAINED_GLASS_PANE x1 \"Cancel\"", "[alice] 50: GREEN_STAINED_GLASS_PANE x1 \"Accept\"",
                "[alice] 53: CYAN_STAINED_GLASS_PANE x1");
    }

    @Test
    void tradeAcceptRefusesWhatItMayNot() {
        run("join alice", "join bob");
        has(run("bob /tradeaccept alice"), "[bob] [Trade] You have no trade request from that player.");
        has(run("bob /tradeaccept carol"), "[bob] [Trade] That player is not online.");
        // This request stays pending to the end, as far fewer than 1200 ticks pass.
        run("alice /trade bob");
        has(run("bob /tradeblock alice", "bob /tradeaccept alice"), "[bob] [Trade] You have blocked that player.");
        // The first tradeblock lifts bob's block, since it toggles; then alice blocks bob instead.
        has(run("bob /tradeblock alice", "alice /tradeblock bob", "bob /tradeaccept alice"), "[bob] [Trade] That player has blocked your trade requests.");
        has(run("alice /tradeblock bob", "bob /tradetoggle", "bob /tradeaccept alice"), "[bob] [Trade] Your trades are off.");
        has(run("bob /tradetoggle", "alice /tradetoggle", "bob /tradeaccept alice"), "[bob] [Trade] That player has turned trades off.");
        has(run("alice /tradetoggle", "bob /tradeaccept alice"), "[bob] [Trade] Trade with alice started.");
    }

    @Test
    void denyAndCancelDropTheRequest() {
        run("join alice", "join bob", "alice /trade bob");
        has(run("bob /tradedeny alice"), "[bob] [Trade] You denied the trade request from alice.", "[alice] [Trade] bob denied your trade request.");
        // A denied request is gone, not just refused.
        has(run("bob /tradeaccept alice"), "You have no trade request from that player.");
        run("alice /trade bob");
        has(run("alice /tradecancel bob"), "[alice] [Trade] You took back your trade request to bob.", "[bob] [Trade] alice took back their trade request.");
        has(run("bob /tradeaccept alice"), "You have no trade request from that player.");
        has(run("alice /tradecancel bob"), "[alice] [Trade] You have no pending trade request to that player.");
    }

    @Test
    void blockRefusesRequestsUntilUnblocked() {
        run("join alice", "join bob");
        has(run("bob /tradeblock alice"), "[bob] [Trade] You blocked trade requests from alice.");
        has(run("alice /trade bob"), "That player has blocked your trade requests.");
        has(run("bob /tradeblock alice"), "[bob] [Trade] You unblocked trade requests from alice.");
        has(run("alice /trade bob"), "Trade request sent to bob.");
        has(run("bob /tradeblock bob"), "[bob] [Trade] You cannot block yourself.");
    }

    @Test
    void toggleTurnsTradesOffAndOn() {
        run("join alice", "join bob");
        has(run("alice /tradetoggle"), "[alice] [Trade] Your trades are off.");
        has(run("alice /trade bob"), "Your trades are off.");
        has(run("alice /tradetoggle"), "[alice] [Trade] Your trades are on.");
        has(run("alice /trade bob"), "Trade request sent to bob.");
    }

    @Test
    void askingBackStartsTheTradeAndAskingAgainRenews() {
        String again = run("join alice", "join bob", "alice /trade bob", "alice /trade bob");
        has(again, "[alice] [Trade] Trade request sent to bob.");
        lacks(again, "started", "opens");
        // Asking back the one who asked starts the trade at once, as accepting would.
        has(run("bob /trade alice"), "[bob] [Trade] Trade with alice started.", "[alice] [Trade] Trade with bob started.",
                "[bob] opens Trade: bob | alice", "[alice] opens Trade: alice | bob");
        // Closing ends the trade, and neither request is left to accept.
        has(run("alice close", "bob /tradeaccept alice", "alice /tradeaccept bob"), "[bob] [Trade] You have no trade request from that player.",
                "[alice] [Trade] You have no trade request from that player.");
    }

    @Test
    void offerShowsInThePartnersWindow() {
        trade("DIAMOND 10", "EMERALD 4");
        // Slot 54 is the first of alice's own inventory below the window; click 54 then click 10
        // moves the stack through the cursor into her offer slot 10, which bob sees at 14, four
        // slots to the right.
        has(run("alice click 54", "alice click 10", "bob look"), "[bob] 14: DIAMOND x10");
        // Dragging the 4 emeralds over two slots splits them 2 and 2; her 11 and 21 show as bob's
        // 15 and 25.
        has(run("alice click 55", "alice drag 11 21", "bob look"), "[bob] 15: EMERALD x2", "[bob] 25: EMERALD x2");
        lacks(run("alice click 10", "alice click 56", "bob look"), "[bob] 14:");
    }

    @Test
    void windowLetsOnlyTheOwnOfferChange() {
        run("join bob", "give bob DIAMOND");
        trade("DIAMOND 2", "EMERALD 2");
        run("bob click 54", "bob click 10");
        // None of these may change the window: after them the cursor holds her two diamonds, bob's
        // diamond is still at 14, the pane at 0, and her offer slots 10 and 12 are empty.
        String look = run("alice click 14", "alice click 0", "alice click 54 shift", "alice click 54", "alice collect 54",
                "alice drag 12 13", "alice look");
        has(look, "[alice] 14: DIAMOND x1", "[alice] 0: CYAN_STAINED_GLASS_PANE x1", "[alice] cursor DIAMOND x2");
        lacks(look, "[alice] 10:", "[alice] 12:");
        // Once she accepts, a further click on her offer is refused and slot 50 reads Accepted.
        has(run("alice click 10", "alice click 50", "alice click 11", "alice look"), "[alice] [Trade] Press Change before you edit your offer.",
                "[alice] 50: GREEN_STAINED_GLASS_PANE x1 \"Accepted\"", "[alice] 10: DIAMOND x2");
        String drag = run("alice click 55", "alice drag 11 12", "alice look");
        has(drag, "Press Change before you edit your offer.", "[alice] cursor EMERALD x2");
        lacks(drag, "[alice] 11:");
        // bob has not accepted, yet his offer is locked too once alice has.
        has(run("bob click 10", "bob look"), "[bob] [Trade] Press Change before you edit your offer.", "[bob] 10: DIAMOND x1");
    }

    @Test
    void bothAcceptingExchangesTheOffersAfterTheCountdown() {
        // 2304 cobblestone are 36 stacks of 64; after bob offers one stack he has room for alice's
        // diamonds but not her emeralds, which are expected to drop near him.
        run("join bob", "give bob COBBLESTONE 2304");
        trade("DIAMOND 5", "EMERALD 3");
        run("alice click 54", "alice click 10", "alice click 55", "alice click 11", "bob click 54", "bob click 10");
        has(run("alice click 50"), "[bob] [Trade] alice accepted the trade.");
        has(run("bob click 50"), "[alice] [Trade] Both accepted. The trade completes in 5 seconds.");
        // With the tick after bob's accept, 99 of the 100 countdown ticks have passed, so messages
        // show but nothing completes; the next wait passes 100.
        String countdown = run("wait 98");
        has(countdown, "[alice] [Trade] 4...", "[bob] [Trade] 1...");
        lacks(countdown, "completed");
        has(run("wait 5"), "[bob] drops EMERALD x3", "[alice] [Trade] Trade completed.", "[bob] [Trade] Trade completed.");
        // alice's first slot was freed when she offered her diamonds, and bob's diamonds take the
        // slot his offered stack left.
        has(run("alice look", "bob look"), "[alice] 0: COBBLESTONE x64", "[bob] 0: DIAMOND x5");
    }

    @Test
    void changeResetsBothAcceptancesAndTheCountdown() {
        trade("DIAMOND 1");
        run("alice click 54", "alice click 10", "alice click 50", "bob click 50");
        // Slot 49 is Change.
        has(run("bob click 49"), "[bob] [Trade] You pressed Change; both acceptances are reset.",
                "[alice] [Trade] bob pressed Change; both acceptances are reset.");
        has(run("alice look"), "[alice] 50: GREEN_STAINED_GLASS_PANE x1 \"Accept\"");
        // 120 ticks exceed the 100-tick countdown, so one still running would have completed.
        lacks(run("wait 120"), "completed");
        String again = run("alice click 50");
        has(again, "[bob] [Trade] alice accepted the trade.");
        lacks(again, "Both accepted");
    }

    @Test
    void cancelCloseAndQuitGiveEachTheirOwnOfferBack() {
        run("join bob", "give bob IRON_INGOT 7");
        trade("DIAMOND 3");
        run("alice click 54", "alice click 10", "bob click 54", "bob click 10");
        // Cancel is slot 48; each side gets back only what they offered.
        has(run("alice click 48", "alice look", "bob look"), "[alice] [Trade] The trade was cancelled.", "[alice] [Trade] You cancelled the trade.",
                "[bob] [Trade] alice cancelled the trade.", "[alice] 0: DIAMOND x3", "[bob] 0: IRON_INGOT x7");
        run("alice /trade bob", "bob /tradeaccept alice", "alice click 54", "alice click 10");
        has(run("bob close", "alice look"), "[alice] [Trade] The trade was cancelled: a trade window was closed.", "[alice] 0: DIAMOND x3",
                "[bob] [Trade] You cancelled the trade.");
        run("bob /trade alice", "alice /tradeaccept bob", "alice click 54", "alice click 10");
        // Quitting cancels, and alice finds her offer back after she rejoins.
        has(run("alice quit", "join alice", "alice look"), "[bob] [Trade] alice cancelled the trade.", "[alice] 0: DIAMOND x3");
        // A pending request ends when its sender quits, so rejoining does not bring it back.
        has(run("join carol", "alice /trade carol", "alice quit", "join alice", "carol /tradeaccept alice"),
                "[carol] [Trade] You have no trade request from that player.");
    }

    @Test
    void clickSoundFollowsTheConfig() throws Exception {
        trade();
        // A click on a window pane plays the configured sound at volume 1.0, pitch 1.5.
        has(run("alice click 0"), "[alice] hears ENTITY_ARROW_HIT_PLAYER 1.0 1.5");
        lacks(run("alice click 54"), "hears");
        // A namespaced key is expected to resolve to the matching enum sound, here
        // UI_BUTTON_CLICK.
        restart("sound: ENTITY_ARROW_HIT_PLAYER", "sound: minecraft:ui.button.click");
        has(trade() + run("alice click 0"), "[alice] hears UI_BUTTON_CLICK 1.0 1.5");
        restart("minecraft:ui.button.click", "NO_SUCH_SOUND");
        has(trade() + run("alice click 0"), "[alice] hears ENTITY_ARROW_HIT_PLAYER 1.0 1.5");
        // replace changes every "enabled: true" in the file, not only the sound's.
        restart("enabled: true", "enabled: false");
        lacks(trade() + run("alice click 0"), "hears");
    }

    @Test
    void stopGivesOpenOffersBack() {
        trade("DIAMOND 4");
        run("alice click 54", "alice click 10");
        // stop does not go through run, so the output is cleared here.
        out.reset();
        server.stop();
        has(out.toString(StandardCharsets.UTF_8), "[alice] [Trade] The trade was cancelled: the server is stopping.",
                "[bob] [Trade] The trade was cancelled: the server is stopping.");
        has(run("alice look"), "[alice] 0: DIAMOND x4");
    }
}
