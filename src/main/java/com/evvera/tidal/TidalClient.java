/*
 * Wraps a remote music catalogue's v1 REST API through two Retrofit 1 proxies that the constructor
 * builds, and keeps the login state those proxies need. `tidalNoSession` serves the browse
 * endpoints and sends the client token. `tidal` serves the search, favourites, playlist and
 * stream-URL endpoints and sends the logged-in identity. Both request interceptors read the
 * `userId`, `sessionId` and `countryCode` fields each time a call is made, so `login` (or the
 * setters) must run before any `tidal` call whose path contains `{userId}`. The nested classes are
 * Gson targets for the JSON bodies, and some of them build image URLs. The static
 * `extractUserError` helpers turn a failed call into one message string.
 */
package com.evvera.tidal;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

public class TidalClient {
    private static final Logger log = Logger.getLogger(TidalClient.class.getName());

    private static final String API_URL_TIDALHIFI = "https://api.tidalhifi.com/v1";
    private static final String API_URL = API_URL_TIDALHIFI;
    private static final String API_IMAGES_URL = "http://resources.wimpmusic.com/images";

    public static final String QUALITY_LOSSLESS = "LOSSLESS";
    public static final String QUALITY_HIGH = "HIGH";
    public static final String QUALITY_LOW = "LOW";

    /**
     * Gson target for an error body. The error helpers below read only `userMessage` from it and
     * ignore every other field.
     */
    private static class TidalRestError {
        public String userMessage;
    }

    /**
     * A page of results, filled by Gson. `limit` and `offset` come back from the server, and each
     * request asks for its own `limit` through the interceptors.
     */
    public static class PagedRequest<T> extends BasePagedRequest {
        public List<T> items;
    }

    /**
     * Same paging fields as `PagedRequest`, but each entry wraps the real object in
     * `TidalFavoriteItem.item`; `convertFavoritePagedRequest` unwraps it.
     */
    public static class FavoritePagedRequest<T> extends BasePagedRequest  {
        public List<TidalFavoriteItem<T>> items;
    }

    public static class BasePagedRequest {
        public Integer totalNumberOfItems;
        public Integer limit;
        public Integer offset;
    }

    /**
     * Browse endpoints that need no login. Their interceptor adds the client token, `countryCode`
     * when it is set, and `limit=9999`.
     */
    public interface TidalNoSession {
        @GET("/featured")
        List<TidalFeatureCategory> getFeaturedCategories();

        @GET("/featured/{name}/playlists")
        PagedRequest<TidalPlaylist> getFeaturedPlaylists(@Path("name") String categoryName);

        @GET("/featured/{name}/albums")
        PagedRequest<TidalAlbum> getFeaturedAlbums(@Path("name") String categoryName);

        @GET("/featured/{name}/tracks")
        PagedRequest<TidalTrack> getFeaturedTracks(@Path("name") String categoryName);

        @GET("/featured/{name}/videos")
        PagedRequest<TidalVideo> getFeaturedVideos(@Path("name") String categoryName);

        @GET("/genres")
        List<TidalGenre> getGenres();

        @GET("/genres/{name}/playlists")
        PagedRequest<TidalPlaylist> getGenrePlaylists(@Path("name") String genreName);

        @GET("/genres/{name}/albums")
        PagedRequest<TidalAlbum> getGenreAlbums(@Path("name") String genreName);

        @GET("/genres/{name}/tracks")
        PagedRequest<TidalTrack> getGenreTracks(@Path("name") String genreName);

        @GET("/genres/{name}/artists")
        PagedRequest<TidalArtist> getGenreArtists(@Path("name") String genreName);

        @GET("/moods")
        List<TidalMood> getMoods();

        @GET("/moods/{name}/playlists")
        PagedRequest<TidalPlaylist> getMoodPlaylists(@Path("name") String moodName);

        @GET("/rising/new/tracks")
        PagedRequest<TidalTrack> getRisingTracks();

        @GET("/rising/new/albums")
        PagedRequest<TidalAlbum> getRisingAlbums();

        @GET("/discovery/new/tracks")
        PagedRequest<TidalTrack> getDiscoveryTracks();

        @GET("/discovery/new/albums")
        PagedRequest<TidalAlbum> getDiscoveryAlbums();

    }

    public interface Tidal {
        static final String ALBUM_FILTER_ALL = "ALL";
        static final String ALBUM_FILTER_ALBUMS = "ALBUMS";
        static final String ALBUM_FILTER_EPSANDSINGLES = "EPSANDSINGLES";
        static final String ALBUM_FILTER_COMPILATIONS = "COMPILATIONS";

        static final String GROUP_DISCOVERY = "DISCOVERY";
        static final String GROUP_RISING = "RISING";
        static final String GROUP_NEWS = "NEWS";

        /**
         * The token goes as a query parameter and the credentials as form fields. The returned
         * `Login` carries the `userId`, `sessionId` and `countryCode` that later calls depend on.
         */
        @FormUrlEncoded
        @POST("/login/username")
        Login login(@Query("token") String token, @Field("username") String username, @Field("password") String password);

        @POST("/logout")
        Void logout();

        @GET("/sessions/{sessionId}")
        Session getSession(@Path("sessionId") String sessionId);

        @GET("/search/tracks")
        PagedRequest<TidalTrack> searchTracks(@Query("query") String query);

        @GET("/search/albums")
        PagedRequest<TidalAlbum> searchAlbums(@Query("query") String query);

        @GET("/search/artists")
        PagedRequest<TidalArtist> searchArtists(@Query("query") String query);

        @GET("/artists/{id}/albums")
        PagedRequest<TidalAlbum> getArtistAlbums(@Path("id") String artistId, @Query("filter") String filter);

        @GET("/artists/{id}/toptracks")
        PagedRequest<TidalTrack> getArtistTopTracks(@Path("id") String artistId);

        @GET("/artists/{id}/radio")
        PagedRequest<TidalTrack> getArtistRadio(@Path("id") String artistId);

        @GET("/artists/{id}/videos")
        PagedRequest<TidalVideo> getArtistVideos(@Path("id") String artistId);

        @GET("/artists/{id}/playlistscreatedby")
        PagedRequest<TidalPlaylist> getArtistPlaylistsCreatedBy(@Path("id") String artistId);

        @GET("/artists/{id}/playlistsIncluding")
        PagedRequest<TidalPlaylist> getArtistPlaylistsIncluding(@Path("id") String artistId);

        /**
         * These favourite calls take no user argument. They only reach a valid path after `userId`
         * has been set by `login` or `setUserId`.
         */
        @GET("/users/{userId}/favorites/albums")
        FavoritePagedRequest<TidalAlbum> getFavoriteAlbums();

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/albums")
        Void addFavoriteAlbum(@Field("albumId") String albumId);

        @DELETE("/users/{userId}/favorites/albums/{albumId}")
        Void deleteFavoriteAlbum(@Path("albumId") String albumId);

        @GET("/users/{userId}/favorites/artists")
        FavoritePagedRequest<TidalArtist> getFavoriteArtists();

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/artists")
        Void addFavoriteArtist(@Field("artistId") String artistId);

        @DELETE("/users/{userId}/favorites/artists/{artistId}")
        Void deleteFavoriteArtist(@Path("artistId") String artistId);

        @GET("/users/{userId}/favorites/tracks")
        FavoritePagedRequest<TidalTrack> getFavoriteTracks();

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/tracks")
        Void addFavoriteTrack(@Field("trackId") String trackId);

        @DELETE("/users/{userId}/favorites/tracks/{trackId}")
        Void deleteFavoriteTrack(@Path("trackId") String trackId);

        @GET("/users/{userId}/playlists")
        PagedRequest<TidalPlaylist> getPlaylists();

        @GET("/users/{userId}/subscription")
        TidalSubscription getSubscription();

        @GET("/albums/{id}/tracks")
        PagedRequest<TidalTrack> getAlbumTracks(@Path("id") String albumId);

        @GET("/playlists/{uuid}/tracks")
        PagedRequest<TidalTrack> getPlaylistTracks(@Path("uuid") String playlistId);

        @GET("/tracks/{trackId}/streamurl")
        StreamUrl getTrackStreamUrl(@Path("trackId") String trackId, @Query("soundQuality") String quality);

        @GET("/videos/{videoId}/streamurl")
        StreamUrl getVideoStreamUrl(@Path("videoId") String videoId);

        /**
         * `clientType` is fixed in the path. `group` is appended as a query parameter, together
         * with the interceptor's parameters.
         */
        @GET("/promotions?clientType=BROWSER")
        PagedRequest<TidalPromotion> getPromotions(@Query("group") String group);
    }

    /**
     * `token` is sent by the no-session interceptor and by `login`. `clientUniqueKey` is stored
     * here, and nothing in this class reads it.
     */
    private String token, clientUniqueKey;
    /**
     * The two proxies are public and built once in the constructor. Their interceptors capture
     * this instance, so they always see its current fields.
     */
    public TidalNoSession tidalNoSession;
    public Tidal tidal;

    public static class TidalArtist {
        public String id;
        public String name;

        public String getAlbumArtUrl() {
            return TidalClient.getAlbumArtUrl("artistid", id, ALBUM_ART_SIZE_MEDIUM_PX, ALBUM_ART_SIZE_MEDIUM_PX);
        }

        public String getThumbnailAlbumArtUrl() {
            return TidalClient.getAlbumArtUrl("artistid", id, ALBUM_ART_THUMBNAIL_SIZE_PX, ALBUM_ART_THUMBNAIL_SIZE_PX);
        }
    }

    public static class TidalFeatureCategory extends TidalGenre {
    }

    public static class TidalAlbum {
        public String id;
        public TidalArtist artist;
        public String title;
        public Boolean streamReady;
        public Boolean allowStreaming;
        public Integer numberOfTracks;
        public String releaseDate;
        public String type;
        public String genre;
        public String description;

        public String getAlbumArtUrl() {
            return TidalClient.getAlbumArtUrl("albumid", id, ALBUM_ART_SIZE_PX, ALBUM_ART_SIZE_PX);
        }

        public String getThumbnailAlbumArtUrl() {
            return TidalClient.getAlbumArtUrl("albumid", id, ALBUM_ART_THUMBNAIL_SIZE_PX, ALBUM_ART_THUMBNAIL_SIZE_PX);
        }
     }

    public static class TidalTrack {
        public String id;
        public String title;
        public Integer duration;
        public Boolean allowStreaming;
        public Boolean streamReady;

        public Integer trackNumber;
        public TidalArtist artist;
        public TidalAlbum album;
    }

    public static class TidalVideo {
        public String id;
        public String title;
        public String releaseDate;
        public String imagePath;

        public TidalArtist artist;
        public Integer duration;

        public Boolean streamReady;

        /**
         * Videos have no id-based image. They return null when `imagePath` is null or empty, and
         * otherwise build the URL with key `img` and the path as the value.
         */
        public String getAlbumArtUrl() {
            if (StringUtils.isEmpty(imagePath))
                return null;
            return TidalClient.getAlbumArtUrl("img", imagePath, ALBUM_ART_SIZE_PX, ALBUM_ART_SIZE_PX);
        }

        public String getThumbnailAlbumArtUrl() {
            if (StringUtils.isEmpty(imagePath))
                return null;
            return TidalClient.getAlbumArtUrl("img", imagePath, ALBUM_ART_THUMBNAIL_SIZE_PX, ALBUM_ART_THUMBNAIL_SIZE_PX);
        }
    }

    public static class TidalSubscriptionDetails {
        public String type;
        public String highestSoundQuality;
        public boolean premiumAccess;
    }

    public static class TidalSubscription {
        public String status;
        public TidalSubscriptionDetails subscription;
    }

    public static class TidalPlaylist {
        public String uuid;
        public String title;
        public String cover;

        public String description;


        public String getAlbumArtUrl() {
            return TidalClient.getAlbumArtUrl("uuid", uuid, ALBUM_ART_SIZE_MEDIUM_PX, ALBUM_ART_SIZE_MEDIUM_PX);
        }

        public String getThumbnailAlbumArtUrl() {
            return TidalClient.getAlbumArtUrl("uuid", uuid, ALBUM_ART_THUMBNAIL_SIZE_PX, ALBUM_ART_THUMBNAIL_SIZE_PX);
        }
    }

    public static class Session {
        public String sessionId;
        public String userId;
        public String profileId;

        public String subscriptionType;
    }

    public static class StreamUrl {
        public String url;
        public String soundQuality;
    }

    /**
     * One entry of a favourites list. The server nests the artist, album or track under `item`.
     */
    static public class TidalFavoriteItem<T> {
        public T item;
    }

    public static class TidalPromotion {
        public String imageURL;
        public String artifactId;
        public String type;
        public String text;
        public String header;
        public String subHeader;
    }

    /**
     * Moods reuse the genre fields but render a square image. Image "ab-cd" becomes
     * `<API_IMAGES_URL>/ab/cd/342x342.jpg`.
     */
    public static class TidalMood extends TidalGenre {
        @Override
       public String getAlbumArtUrl() {
            if (StringUtils.isEmpty(image))
                return null;
            return String.format(Locale.US, "%s/%s/%dx%d.jpg", API_IMAGES_URL, image.replace('-', '/'), 342, 342);
        }

    }

    /**
     * Genre or feature category. The `has*` flags come from the JSON and tell which sub-lists
     * exist for this entry.
     */
    public static class TidalGenre {
        public String name;
        public String path;

        public boolean hasPlaylists;
        public boolean hasArtists;
        public boolean hasAlbums;
        public boolean hasVideos;
        public boolean hasTracks;

        public String image;

        public String getAlbumArtUrl() {
            if (StringUtils.isEmpty(image))
                return null;
            // Each dash in `image` becomes a path separator, so image "ab-cd" gives
            // `<API_IMAGES_URL>/ab/cd/460x306.jpg`. An empty or null image yields null.
            return String.format(Locale.US, "%s/%s/%dx%d.jpg", API_IMAGES_URL, image.replace('-', '/'), 460, 306);
        }
    }

    /**
     * Package-private fields that Gson fills from the login response. `login()` copies them into
     * the client's own fields.
     */
    public static class Login {
        String userId;
        String sessionId;
        String countryCode;
    }

    String username, password;
    String userId, sessionId, countryCode, linnStatus;
    /**
     * Pixel sizes used for the w and h parameters of `getAlbumArtUrl`: 600 for full album and
     * video art, 300 for artists and playlists, and 160 for thumbnails.
     */
    private static int ALBUM_ART_SIZE_PX = 600;
    private static int ALBUM_ART_SIZE_MEDIUM_PX = 300;
    private static int ALBUM_ART_THUMBNAIL_SIZE_PX = 160;

    /**
     * Stays true until `login` reads the subscription, so a client that has not logged in reports
     * a lossless subscription.
     */
    private boolean isLosslessSubscription = true;

    /**
     * After this, `hasSession()` returns false and both interceptors stop adding `userId`,
     * `sessionId` and `countryCode`, because `isEmpty(null)` is true.
     */
    public void clearCredentials() {
        username = null;
        userId = null;
        sessionId = null;
        countryCode = null;
        linnStatus = null;
    }

    public void setLinnStatus(String linnStatus) {
        this.linnStatus = linnStatus;
        log.info("Tidal: Linn status: " + linnStatus);
    }

    public String getLinnStatus() {
        return linnStatus;
    }


    public void setUsername(String username) {
        this.username = username;
        log.info("Tidal: username: " + username);
    }

    public String getUsername() {
        return username;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        log.info("Tidal: country code: " + countryCode);
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The session id itself is never logged. Only the `maskSecret` placeholder (or `null`)
     * appears.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        log.info("Tidal: session id: " + maskSecret(sessionId));
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        log.info("Tidal: user id: " + userId);
    }

    /**
     * Only checks for a non-null id. An empty string still counts as a session here, even though
     * the interceptor would not send it.
     */
    public boolean hasSession() {
        return sessionId != null;
    }

    // keeps session credentials out of the log
    private static String maskSecret(String secret) {
        // Null is passed through, so the log can still tell "no session" apart from a hidden one.
        return secret == null ? null : "<hidden>";
    }

    /**
     * Builds the image-server URL from a key and an id. For example, `("albumid", "123", 600,
     * 600)` ends in `?w=600&h=600&albumid=123`. The id is inserted as given, without URL encoding.
     */
    static String getAlbumArtUrl(String key, String id, int width, int height) {
        return String.format(Locale.US, "http://images.osl.wimpmusic.com/im/im?w=%d&h=%d&%s=%s", width, height, key, id);
    }

    /**
     * Unwraps each favourite into a plain list in server order. `request.items` must be non-null,
     * and a null `item` is copied as null.
     */
    static public <T> List<T> convertFavoritePagedRequest(FavoritePagedRequest<T> request)
    {
        List<T> res = new ArrayList<T>();
        for (TidalFavoriteItem<T> item : request.items) {
            res.add(item.item);
        }

        return res;
    }

    public TidalClient(String token, String clientUniqueKey) {
        this.token = token;
        this.clientUniqueKey = clientUniqueKey;

        // This interceptor runs on every `tidal` call and reads the instance fields at that
        // moment. Setting `userId` or `sessionId` later therefore affects every request made
        // afterwards.
        tidal = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Fills the `{userId}` placeholder in the favourites, playlists and
                        // subscription paths. Each value is added only when it is non-empty.
                        if (!StringUtils.isEmpty(userId))
                            request.addPathParam("userId", userId);
                        if (!StringUtils.isEmpty(sessionId))
                            request.addQueryParam("sessionId", sessionId);
                        if (!StringUtils.isEmpty(countryCode))
                            request.addQueryParam("countryCode", countryCode);
                        // Every session call asks for up to 5000 items. No offset is sent, so
                        // callers receive only the first page of any larger list.
                        request.addQueryParam("limit", "5000");
                    }
                })
                .build()
                .create(Tidal.class);


        // The browse proxy sends no user identity. It adds the country when known, plus the token
        // and a larger limit of 9999.
        tidalNoSession = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (!StringUtils.isEmpty(countryCode))
                            request.addQueryParam("countryCode", countryCode);
                        // `TidalClient.this` makes it explicit that the outer instance's token is
                        // used inside the anonymous class.
                        request.addQueryParam("token", TidalClient.this.token);
                        request.addQueryParam("limit", "9999");
                    }
                })
                .build()
                .create(TidalNoSession.class);

     }

    /**
     * Logs in again with the username and password stored by `setUsername` and `setPassword` or by
     * an earlier login.
     */
    public void login()
    {
        login(username, password);
    }

    /**
     * The steps must run in this order. `getSubscription` needs the `userId` path parameter and
     * the session id, which the interceptor can only add after they are copied from the login
     * response. A `RetrofitError` from either call propagates, and then the stored username and
     * password are not updated.
     */
    public void login(String username, String password)  {

        Login login = tidal.login(token, username, password);
        userId = login.userId;
        sessionId = login.sessionId;
        countryCode = login.countryCode;

        // A response without a `subscription` object would make `subscription` null before the
        // type check below.
        TidalSubscriptionDetails subscription = tidal.getSubscription().subscription;
        // The subscription counts as lossless when the type is missing, "HIFI" or "PROFESSIONAL".
        // For example, "PREMIUM" gives false, while a null type gives true.
        isLosslessSubscription =
                subscription.type == null || subscription.type.equals("HIFI") || subscription.type.equals("PROFESSIONAL");

        this.username = username;
        this.password = password;

        // The session id is masked here as well. The country code and the subscription flag are
        // logged as plain values.
        log.info(String.format("tidal login: userId: %s, sessionId: %s, countryCode: %s, isLosslessSubscription: %s",
                login.userId, maskSecret(login.sessionId), login.countryCode, isLosslessSubscription));
    }

    public boolean isLosslessSubscription() {
        return isLosslessSubscription;
    }

    /**
     * Returns the userMessage field of a JSON error body. If parsing throws JsonSyntaxException, the input string
     * itself is returned. A body without that field yields null.
     */
    static public String extractUserError(String json) {
        // A new `Gson` instance is created on each call, since this method is static and keeps no
        // state.
        try {
            Gson gson = new Gson();
            TidalRestError error = gson.fromJson(json, TidalRestError.class);
            // Gson returns null for an empty or null input, so `""` yields null.
            // `{"userMessage":"x"}` yields "x".
            return error == null ? null : error.userMessage;
        } catch (JsonSyntaxException ex) {
            log.warning("bad JSON: " + ex);
        }
        return json;
    }


    public static String extractUserError(RetrofitError error) {
        return extractUserError(error, false);
    }

    /**
     * `rawBody` selects between the parsed `userMessage` and the whole HTTP body as text. Every
     * path that reaches the end falls back to the error's message, and then to its `toString`.
     */
    public static String extractUserError(RetrofitError error, boolean rawBody) {
        String errorString = null;
        switch (error.getKind()) {
            // Produces "Network problem" and appends the cause's message when there is one, for
            // example "Network problem: timeout".
            case NETWORK:
                errorString = "Network problem";
                if (error.getCause() != null && error.getCause().getMessage() != null) {
                    errorString += ": " + error.getCause().getMessage();
                }
                break;


            case HTTP:
                try {
                    // In parsed mode the method breaks out even when the body has no
                    // `userMessage`, leaving `errorString` null. The fallbacks after the switch
                    // then supply the text.
                    if (!rawBody) {
                        TidalRestError tidalError = (TidalRestError) error.getBodyAs(TidalRestError.class);
                        if (tidalError != null) {
                            errorString = tidalError.userMessage;
                        }
                        break;
                    }

                    if (error.getResponse() != null && error.getResponse().getBody() != null) {
                        // Decodes the bytes with the platform default charset. A body of another
                        // type throws `ClassCastException`, which the empty catch swallows, and
                        // the fallbacks handle it.
                        return new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    }
                } catch (RuntimeException ignored) {
                }

        }

        // The CONVERSION and UNEXPECTED kinds reach this point directly, because they have no case
        // of their own.
        if (errorString == null)
            errorString = error.getMessage();
        if (errorString == null)
            errorString = error.toString();

        return errorString;
    }

}
