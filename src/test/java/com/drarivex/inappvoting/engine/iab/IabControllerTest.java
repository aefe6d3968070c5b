package com.drarivex.inappvoting.engine.iab;

import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.await;
import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.historyCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.engine.VotingBackend;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem.VotingItemType;
import com.drarivex.shared.engine.types.ContestantJson;

import backend.Backend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Vote packs bought through billing, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class IabControllerTest {

    @Rule
    public final VotingBackend backend = new VotingBackend();

    @Test
    public void unpaidVotePackSendsNoVoteAndOffersThePacksAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> VotingController.getInstance().getVotingHistoryDB() != null);

        // As the main screen sets billing up for paid voting
        IabController iab = IabController.getInstance();
        iab.initiateConnection(main);
        iab.startSetup();
        iab.setVotePurchaseProgressListener(main);
        await(iab::isVotePurchaseEnabled);
        assertEquals("Send 5 votes", iab.getOptionOneTitle());

        ContestantJson anna = new ContestantJson();
        anna.id = 1;
        anna.name = "Anna";
        iab.launchPurchase(IabController.Option.ONE, IabController.RC_REQUEST_ONE, anna);
        await(() -> historyCount(VotingItemType.VotingItemTypeIAPFailed, null) > 0);
        assertTrue(iab.isVotePurchaseEnabled());
        assertEquals(0, Backend.votes(1));
    }
}
