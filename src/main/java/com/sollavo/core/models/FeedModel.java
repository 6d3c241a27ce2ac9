/*
 * Read-only home feed document holding the hero items, the tiles, the sections and the hero
 * settings given as a HeroType, an image and a ratio. It has no setters, so values come only from
 * parsing.
 */
package com.sollavo.core.models;

import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.models.section.SectionModel;

import java.util.ArrayList;

/** The home screen feed: a hero, sections and the tiles they pick by type and source. */
public class FeedModel extends Model {
    /**
     * The four hero kinds a feed can carry; nothing in this class branches on them.
     */
    public enum HeroType { SHOW, IMAGE, SONG, NONE }

    private ArrayList<HeroItem> heroesList;
    private ArrayList<TileModel> tiles;
    private ArrayList<SectionModel> sections;
    private HeroType heroType;
    private String heroImage;
    private float heroRatio;

    public ArrayList<HeroItem> getHeroesList() { return heroesList; }

    public ArrayList<TileModel> getTiles() { return tiles; }

    public ArrayList<SectionModel> getSections() { return sections; }

    public HeroType getHeroType() { return heroType; }

    public String getHeroImage() { return heroImage; }

    public float getHeroRatio() { return heroRatio; }
}
