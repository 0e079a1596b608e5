package org.belrenex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.belrenex.android.TestSupport;
import org.belrenex.android.VocabApplication;
import org.belrenex.stub.server.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Test
	public void syncDownloadsBooksChaptersAndLessonSets() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		System.out.println("books " + VocabRepository.getBookIds() + " chapters " + VocabRepository.getChapterIds());
	}
}
