/*
 * Tests ResourceListLoader against the stub store server and against scripted servers, checking
 * the lists it builds and the status each failing step gives.
 */
package effects;

import static effects.Screens.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veldetro.apk.Primary;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceListLoaderTest {
	private static final String ISSUED = "{\"result\":{\"uuid\":\"u1\"}}";

	@Before
	public void launch() {
		Robolectric.buildActivity(Primary.class).setup();
		// Each test starts with no uuid, but within a test a uuid issued by one load stays for the
		// next.
		AppConfig.uuid = null;
	}

	private static ResourceListLoader load(final String url) throws Exception {
		System.setProperty("store.url", url);
		final ResourceListLoader loader = new ResourceListLoader();
		loader.start();
		Screens.waitFor(loader::isDone);
		assertTrue(loader.isDone());
		return loader;
	}

	private static int status(final Map<String, String> replies) throws Exception {
		final HttpServer server = Screens.scripted(replies);
		try {
			return load(Screens.url(server)).getStatus();
		} finally {
			server.stop(0);
		}
	}

	private static String entry(final String attribute, final String revision) {
		// A list reply with one entry whose attribute path and revision the test picks.
		return "{\"result\":[{\"product_id\":\"p\",\"resource_id\":\"r\",\"resource_rev\":\"" + revision
				+ "\",\"attribute\":\"" + attribute + "\",\"icon\":false}]}";
	}

	@Test
	public void theGameGetsTheCharCardAndGdatLists() throws Exception {
		final StoreServer server = Screens.storeServer();
		final ResourceListLoader loader = load(server.url());
		// The second run on the same loader replaces its lists, so the counts below are for one
		// run.
		loader.start();
		Screens.waitFor(loader::isDone);
		server.stop();
		assertEquals(0, loader.getStatus());
		assertEquals(1, loader.getItemCount(ResourceItem.TYPE_CHARACTER));
		assertEquals(7, loader.getItemNumber(ResourceItem.TYPE_CHARACTER, 0));
		assertEquals(4, loader.getItemRevision(ResourceItem.TYPE_CHARACTER, 0));
		assertTrue(loader.getItemUrl(ResourceItem.TYPE_CHARACTER, 0).endsWith("/files/char07.pac"));
		assertEquals(5, loader.getItemNumber(ResourceItem.TYPE_CARD, 0));
		assertEquals(9, loader.getItemRevision(ResourceItem.TYPE_GLOBAL_DATA, 0));
		assertEquals("a second run replaces the lists", 1, loader.getItemCount(ResourceItem.TYPE_GLOBAL_DATA));
		assertEquals(0, loader.getItemCount(9));
		assertEquals(-1, loader.getItemNumber(9, 0));
	}

	@Test
	public void eachFailureGivesItsStatus() throws Exception {
		assertEquals(1, load(Screens.DOWN).getStatus());
		// Statuses are 1 for no server, 2 for an issue error, 3 for an issue reply without a uuid
		// and 5 for a list with no array.
		assertEquals(2, status(replies("issue", "{\"result\":null,\"error\":3}")));
		assertEquals(3, status(replies("issue", "{\"result\":{\"id\":\"u1\"}}")));
		assertEquals(5, status(replies("issue", ISSUED, "list", "{\"result\":{}}")));
		// From here the uuid u1 issued by the previous load stays set, so only list and resource
		// are scripted: 6 when the char entry gets no resource reply, 8 for a non-numeric revision
		// and 9 for the bare /data attribute.
		assertEquals(6, status(replies("list", entry("/data/char/01", "1"))));
		assertEquals(8, status(replies("list", entry("/data/card/01", "x"), "resource", "{\"result\":{\"url\":\"u\"}}")));
		assertEquals(9, status(replies("list", entry("/data", "1"))));
		assertEquals("the uuid is kept, so the list is asked next", 4, load(Screens.DOWN).getStatus());
	}
}
