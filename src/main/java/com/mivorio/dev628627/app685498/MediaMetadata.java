/*
 * Carries a media file's tags as immutable strings, with the duration kept as text too. Values are
 * collected on MetadataBuilder, whose setters each return the builder for chaining. build copies
 * them into a new instance, so later builder calls leave results already built unchanged.
 */
package com.mivorio.dev628627.app685498;

/**
 * A media file's tags as MediaMetadataRetriever gives them; a tag the file lacks is null. Built
 * with MetadataBuilder; empty() has no tags at all.
 */
public final class MediaMetadata {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	/**
	 * Each field is copied from the builder at build time, and the instance keeps no reference to
	 * the builder.
	 */
	private MediaMetadata(MetadataBuilder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/**
	 * A fresh builder with nothing set, so every field is null.
	 */
	public static MediaMetadata empty() {
		return new MetadataBuilder().build();
	}

	public static final class MetadataBuilder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public MetadataBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MetadataBuilder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public MetadataBuilder setAlbum(String album) {
			this.album = album;
			return this;
		}

		public MetadataBuilder setYear(String year) {
			this.year = year;
			return this;
		}

		public MetadataBuilder setDuration(String duration) {
			this.duration = duration;
			return this;
		}

		public MetadataBuilder setGenre(String genre) {
			this.genre = genre;
			return this;
		}

		public MediaMetadata build() {
			return new MediaMetadata(this);
		}
	}
}
