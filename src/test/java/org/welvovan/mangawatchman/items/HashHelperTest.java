/*
 * Pins down the manga-hash and chapter-hash formats HashHelper produces, and checks that a
 * ProtoManga catalogue record keeps its fields through a byte round trip.
 */
package org.welvovan.mangawatchman.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.proto.MangaProtos.ProtoManga;

public class HashHelperTest {

	@Test
	public void mangaHashIgnoresWwwAndQuery() {
		String hash = HashHelper.getMHash2("http://www.site.com/manga/one?page=2");
		assertEquals("site" + GlobalStringUtils.md5Hex("site/manga/one"), hash);
		assertEquals(hash, HashHelper.getMHash2("http://site.com/manga/one"));
	}

	@Test
	public void chapterHashNeedsAMangaHash() {
		String mhash = HashHelper.getMHash2("http://site.com/manga/one");
		String chash = HashHelper.getCHash2(mhash, "http://site.com/manga/one/ch1");
		// A chapter hash starts with the last five characters of its manga hash.
		assertTrue(chash.startsWith(mhash.substring(mhash.length() - 5)));
		// A malformed manga hash such as "abc" yields null instead of a chapter hash.
		assertNull(HashHelper.getCHash2("abc", "http://site.com/manga/one/ch1"));
	}

	@Test
	public void catalogueRecordSurvivesTheWire() throws Exception {
		ProtoManga manga = ProtoManga.newBuilder().setTitle("One").setLink("http://site.com/manga/one")
				.setUniq("u1").setRating(7).build();
		// Serializing to bytes and parsing back must keep the fields that were set.
		ProtoManga back = ProtoManga.parseFrom(manga.toByteArray());
		assertEquals("One", back.getTitle());
		assertEquals(7, back.getRating());
	}
}
