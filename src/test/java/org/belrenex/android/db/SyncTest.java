package org.belrenex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.belrenex.android.TestSupport;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.session.SessionManager;
import org.belrenex.stub.server.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Test
	public void syncDownloadsBooksChaptersAndLessonSets() throws Exception {
		ContentServer server = TestSupport.server();
		System.out.println("session " + SessionManager.class);
		final boolean[] done = new boolean[1];
		VocabApplication.getInstance().getSyncManager().sync(new SyncManager.SyncListener() {
			@Override
			public void onSyncDone() {
				done[0] = true;
			}
		});
		TestSupport.runServices();
		assertTrue(done[0]);
		List<Long> ids = VocabRepository.getBookIds();
		System.out.println("books " + ids);
	}
}
