// Part of the stand-in replacement for the app's web service (see ReplacementServer).
package server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-account state, in memory. An account is the pair user_id + hash_key; a pair not seen before
 * is a new, empty account. The seeded accounts of the data file start with their lists filled.
 * Not thread-safe by itself: {@link Answers} serialises every request.
 */
final class Accounts {

    /** A free account may hold this many shows in My Shows before the upgrade prompts start. */
    static final int FREE_SHOWS = 5;
    /** ... and this many movies in My Movies. */
    static final int FREE_MOVIES = 3;

    static final class Account {
        final String userId;
        final String hashKey;
        String email = "";
        /** My Shows, in the order added. */
        final Set<Integer> shows = new LinkedHashSet<>();
        /** Shows in My Shows that are paused (not tracked). */
        final Set<Integer> paused = new LinkedHashSet<>();
        /** Shows left out of the charts. */
        final Set<Integer> hidden = new LinkedHashSet<>();
        /** Watched episodes, each with the sequence number of the moment it was marked. */
        final Map<Catalog.Episode, Long> watched = new LinkedHashMap<>();
        /** My Movies, in the order added. */
        final Set<Integer> movies = new LinkedHashSet<>();
        final Set<Integer> watchedMovies = new LinkedHashSet<>();
        /** How many of the data's notices this account was handed. */
        int noticesSeen;

        Account(String userId, String hashKey) {
            this.userId = userId;
            this.hashKey = hashKey;
        }

        boolean isTracked(int showId) {
            return shows.contains(showId) && !paused.contains(showId);
        }

        /** No account is paid, so the free limits apply to all. */
        boolean showLimitReached() {
            return shows.size() >= FREE_SHOWS;
        }

        boolean movieLimitReached() {
            return movies.size() >= FREE_MOVIES;
        }
    }

    private final Map<String, Account> byPair = new HashMap<>();
    /** The account most recently used with each user_id, for the charts that send only uid. */
    private final Map<String, Account> lastByUserId = new HashMap<>();
    private final Map<String, Catalog.AccountSeed> logins = new HashMap<>();
    private long clock;

    Accounts(Catalog catalog) {
        for (Catalog.AccountSeed seed : catalog.accounts) {
            Account a = get(seed.userId, seed.hashKey);
            a.email = seed.email;
            a.shows.addAll(seed.shows);
            a.paused.addAll(seed.paused);
            a.paused.retainAll(a.shows);
            a.hidden.addAll(seed.hidden);
            for (int[] w : seed.watched) {
                Catalog.Show s = catalog.show(w[0]);
                Catalog.Episode e = s == null ? null : catalog.episode(s, w[1], w[2]);
                if (e != null) {
                    a.watched.put(e, tick());
                }
            }
            a.movies.addAll(seed.movies);
            a.watchedMovies.addAll(seed.watchedMovies);
            logins.put(seed.username, seed);
        }
    }

    /** A rising number standing for "now", to order watch marks. */
    long tick() {
        return ++clock;
    }

    Account get(String userId, String hashKey) {
        Account a = byPair.computeIfAbsent(userId + '\u0000' + hashKey, k -> new Account(userId, hashKey));
        lastByUserId.put(userId, a);
        return a;
    }

    /** The account last used with this user_id, or null when there is none. */
    Account byUserId(String userId) {
        return lastByUserId.get(userId);
    }

    /** The account for these credentials, or null when they are wrong. */
    Account login(String username, String password) {
        Catalog.AccountSeed seed = logins.get(username);
        if (seed == null || !seed.password.equals(password)) {
            return null;
        }
        return get(seed.userId, seed.hashKey);
    }
}
