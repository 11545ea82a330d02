/*
 * Lazily creates one shared factory by reflection from the class registered with setInstanceClass.
 * makeMangaItem then delegates to that instance's createMangaItem, which subclasses can override.
 * setInstanceClass must be called before the first getInstance.
 */
package org.welvovan.mangawatchman.items;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.welvovan.mangawatchman.Program;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaItemFabric implements ParserClass.MangaItemCreator {
	
	static Class<? extends MangaItemFabric> clsFabric;
	public static MangaItemFabric fabric;
	
	static final Object symophore = new Object();

	/**
	 * Uses a double check around the lock on symophore. The first check is a fast path. The second
	 * stops two waiting threads from both constructing. A reflection failure is printed and leaves
	 * fabric null, so a later call tries again.
	 */
	static MangaItemFabric getInstance() {
				
		if(fabric != null)
			return fabric;
		
		synchronized (symophore) {
			if(fabric != null)
				return fabric;

			try {
				// getConstructor finds only a public no-argument constructor.
				Constructor<? extends MangaItemFabric> c = clsFabric.getConstructor();
				fabric = c.newInstance();
				
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return fabric;
	}
	
	public static void setInstanceClass(Class<? extends MangaItemFabric> cls)
	{
		clsFabric = cls;
	}
	
	public static BaseMangaItem makeMangaItem(ParserClass parser)
	{
		return getInstance().createMangaItem(parser);
	}
	
	public BaseMangaItem createMangaItem(ParserClass parser)
	{
		// Copies the parser's id, title and URI into a new Program.SimpleMangaItem.
		BaseMangaItem m_item = new Program.SimpleMangaItem();
		m_item.parserId = parser.parserId;
		m_item.ParserTitle = parser.title;
		m_item.parserUri = parser.getParserUri();
		return m_item;
	}
}
