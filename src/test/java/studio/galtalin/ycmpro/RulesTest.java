package studio.galtalin.ycmpro;

import com.google.gson.Gson;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

import studio.galtalin.ycmpro.model.db.ChannelData;
import studio.galtalin.ycmpro.util.ChannelDatabase;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the jobs: channel ids in a CSV, the count format, the store's baselines. */
public class RulesTest extends AppTest {

    @Test
    public void csvGivesEveryChannelIdOnceInOrderOrNullWhenNone() {
        String text = "a," + MUSIC + "\nb;" + COOK1 + " c " + MUSIC + "\nUCshort,x";
        assertEquals(Arrays.asList(MUSIC, COOK1), ChannelUtils.parseChannelIds(text));
        assertNull(ChannelUtils.parseChannelIds("name,id\nUCshort"));
    }

    @Test
    public void countsUseKMAndBWithOneDecimal() {
        assertEquals("0", ChannelUtils.formatCount(null));
        assertEquals("999", ChannelUtils.formatCount(BigInteger.valueOf(999)));
        assertEquals("1.5K", ChannelUtils.formatCount(BigInteger.valueOf(1500)));
        assertEquals("2.0M", ChannelUtils.formatCount(BigInteger.valueOf(2000000)));
        assertEquals("3.1B", ChannelUtils.formatCount(BigInteger.valueOf(3100000000L)));
    }

    @Test
    public void storeKeepsBaselinesAndAddedDateAndUpdatesTheLatestCounts() {
        ChannelDatabase store = store();
        Gson gson = new Gson();
        store.saveChannel(gson.fromJson("{id:'" + COOK1 + "',title:'Old',viewCount:10,subscriberCount:2}", ChannelInfo.class));
        store.saveChannel(gson.fromJson("{id:'" + COOK1 + "',title:'New',viewCount:15,subscriberCount:1}", ChannelInfo.class));
        store.addChannels("imported", new String[]{COOK1, MUSIC});
        ChannelData data = store.getChannel(COOK1);
        assertEquals(Arrays.asList("10", "2", "15", "1", "New"), Arrays.asList(data.getOldViewCount(),
                data.getOldSubscriberCount(), data.getViewCount(), data.getSubscriberCount(), data.getTitle()));
        assertEquals(data.getAddedDate(), data.getUpdatedDate());
        assertEquals("-1", store.getChannel(MUSIC).getOldViewCount());
        assertEquals("imported", store.getChannelName(MUSIC));

        store.deleteChannel(COOK1);
        assertNull(store.getChannel(COOK1));
        assertEquals(Arrays.asList(MUSIC), store.getChannels());
    }
}
