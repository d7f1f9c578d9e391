package com.renrolio.inoutstock.ui.asset;

import android.content.Context;

import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetEvent;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.repo.AssetLedgerFilter;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.data.repo.CustomFieldRepo;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the asset screens. In an online asset session every call goes to the shared
 * AssetOnlineData client of that session; in a local asset session it goes to AssetRepo.
 */
final class AssetData {
    /** Custom fields of asset cards use target 3. */
    private static final int TARGET_ASSET = 3;

    /** The online client of the current account, replaced once its session is no longer current. */
    private static AssetOnlineData remote;

    private AssetData() {
    }

    /** Snapshot of the session a screen was opened in: its mode and, online, its account. */
    static final class Session {
        private final Context app;
        private final boolean online;
        private final boolean local;
        private final String account;

        private Session(Context context) {
            app = context.getApplicationContext();
            online = SyncPrefs.isOnlineAssetSession(app);
            local = !online && LocalUsageMode.isAsset(app);
            account = identity(app);
        }

        private static String identity(Context context) {
            return SyncPrefs.isOnlineAssetSession(context) ? AssetCloudApi.identity(context)
                    : SyncPrefs.getLoginUser(context);
        }

        /** True while the same kind of session, for the same account, is still active. */
        boolean isCurrent() {
            if (online) return SyncPrefs.isOnlineAssetSession(app) && account.equals(identity(app));
            return local && LocalUsageMode.isAsset(app) && account.equals(identity(app));
        }

        void requireCurrent() throws Exception {
            if (!isCurrent()) throw new IllegalStateException(app.getString(R.string.ac_session_changed));
        }
    }

    /** Result of a write: the card when known, and the document it went through online. */
    static final class WriteResult {
        final AssetCard card;
        final long documentId;
        final String status;
        final String documentNo;

        WriteResult(AssetCard card, long documentId, String status, String documentNo) {
            this.card = card;
            this.documentId = documentId;
            this.status = status;
            this.documentNo = documentNo;
        }
    }

    static Session session(Context context) {
        return new Session(context);
    }

    static boolean online(Context context) {
        return SyncPrefs.isOnlineAssetSession(context);
    }

    private static synchronized AssetOnlineData remote(Context context) {
        if (remote == null || !remote.current()) remote = new AssetOnlineData(context.getApplicationContext());
        return remote;
    }

    /** Online, loads the permissions and departments of the account; locally nothing is needed. */
    static void prepare(Context context) {
        if (online(context)) remote(context).prepare();
    }

    /** A local asset session may do everything; online the server's permissions decide. */
    static boolean permitted(Context context, String permission) {
        return online(context) ? remote(context).permitted(permission) : LocalUsageMode.isAsset(context);
    }

    /** {total, in stock, in use}. */
    static int[] summary(Context context) {
        return online(context) ? remote(context).summary() : AssetRepo.summary(context);
    }

    /** One 1-based ledger page. Locally the status already carries what the action needs. */
    static List<AssetCard> list(Context context, String keyword, int page, int pageSize, String status,
                                long categoryId, AssetLedgerFilter filter, String action) {
        if (online(context)) {
            return remote(context).list(keyword, page, pageSize, status, categoryId, filter, action);
        }
        return AssetRepo.list(context, keyword, page, pageSize, status, categoryId, filter);
    }

    /**
     * Locally a QR code or asset number finds one card; otherwise the asset number or serial
     * number is tried, which can give two matches.
     */
    static List<AssetCard> scan(Context context, String code) {
        if (online(context)) return remote(context).scan(code);
        AssetCard card = AssetRepo.findByScan(context, code);
        if (card != null) return Collections.singletonList(card);
        return AssetRepo.findByIdentifier(context, code);
    }

    static AssetCard find(Context context, long id) {
        return online(context) ? remote(context).find(id) : AssetRepo.find(context, id);
    }

    static List<CustomField> customFields(Context context) {
        return online(context) ? remote(context).customFields() : CustomFieldRepo.query(TARGET_ASSET, "");
    }

    /**
     * Online the actions the server listed with the card. Locally a stocked asset can be issued,
     * and an asset in use can be returned or transferred.
     */
    static List<String> allowedActions(Context context, AssetCard card) {
        if (online(context)) return remote(context).allowedActions(card.id);
        if ("in_stock".equals(card.status)) return Collections.singletonList("issue");
        if ("in_use".equals(card.status)) return Arrays.asList("return", "transfer");
        return Collections.emptyList();
    }

    /** Places exist only online; a local location is free text. */
    static long placeId(Context context, long cardId) {
        return online(context) ? remote(context).placeId(cardId) : 0;
    }

    static List<AssetParty> places(Context context, String keyword, int page) {
        return online(context) ? remote(context).places(keyword, page) : new ArrayList<>();
    }

    static String categoryName(Context context, long id) {
        if (online(context)) return remote(context).categoryName(id);
        return id <= 0 ? "" : AssetRepo.categoryName(context, id);
    }

    static String partyName(Context context, String type, long id) {
        if (online(context)) return remote(context).partyName(type, id);
        return id <= 0 ? "" : AssetRepo.partyName(context, id);
    }

    /** One 1-based page of the card's history, newest first. */
    static List<AssetEvent> events(Context context, long assetId, int page, int pageSize) {
        return online(context) ? remote(context).events(assetId, page, pageSize)
                : AssetRepo.events(context, assetId, page, pageSize);
    }

    /** A receipt puts the new asset in stock; otherwise it opens in use with its custody. */
    static AssetCard create(Context context, AssetCard card, boolean receipt, long placeId, String opKey) {
        if (online(context)) return remote(context).create(card, receipt, placeId, opKey);
        return AssetRepo.create(context, card, receipt, opKey);
    }

    /** Online the location is the place id; locally it is the free text and the warehouse. */
    static WriteResult actResult(Context context, long id, String action, long departmentId, long personId,
                                 String location, String warehouse, long placeId, String opKey) {
        if (online(context)) {
            return remote(context).act(id, action, departmentId, personId, placeId, opKey);
        }
        return new WriteResult(AssetRepo.act(context, id, action, departmentId, personId, location,
                warehouse, opKey), 0L, "", "");
    }

    /** Local writes finish in one transaction, so only online writes can be left pending. */
    static JsonObject pending(Context context) {
        return online(context) ? remote(context).pending() : null;
    }

    static WriteResult retryPending(Context context) {
        if (!online(context)) throw new IllegalStateException("No pending operation");
        return remote(context).retryPending();
    }

    static WriteResult withdrawPending(Context context) {
        if (!online(context)) throw new IllegalStateException("No pending operation");
        return remote(context).withdrawPending();
    }

    static void discardPending(Context context) {
        if (!online(context)) throw new IllegalStateException("No pending operation");
        remote(context).discardPending();
    }
}
