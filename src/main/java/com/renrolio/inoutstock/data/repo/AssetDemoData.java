/*
 * Seeds demo asset data through AssetRepo in dependency order. Categories are seeded first, then
 * departments, then persons tied to a department, and last the asset cards that refer to all of
 * them. Each helper looks for an existing entry first and creates one only when none matches.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.Context;

import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.model.AssetParty;

/**
 * Demo data for a local asset session: a few categories, departments, persons and asset cards.
 * Everything goes through AssetRepo, and entries that already exist are reused, so loading twice
 * adds nothing new.
 */
public final class AssetDemoData {
    private AssetDemoData() {
    }

    /**
     * Nothing here rolls back, so a failure partway leaves the rows made before it.
     */
    public static void load(Context context) throws Exception {
        long computers = category(context, "电脑设备");
        long furniture = category(context, "办公家具");
        long printers = category(context, "打印设备");
        AssetParty office = party(context, "department", "行政部", 0);
        AssetParty technology = party(context, "department", "技术部", 0);
        // The person's department is the saved department's id, so departments must be created
        // before persons.
        AssetParty zhang = party(context, "person", "张三", technology.id);
        AssetParty li = party(context, "person", "李四", office.id);
        // Cards with custody open in use; the others are received into stock.
        card(context, "DEMO-0001", "笔记本电脑", computers, "SN-DEMO-0001", "2024-03-01", technology.id, zhang.id, "三楼办公室");
        // Department 0 and person 0 give a card with no custody.
        card(context, "DEMO-0002", "台式电脑", computers, "SN-DEMO-0002", "2024-03-01", 0, 0, "");
        card(context, "DEMO-0003", "办公桌", furniture, "", "2023-09-15", office.id, li.id, "二楼办公室");
        card(context, "DEMO-0004", "激光打印机", printers, "SN-DEMO-0004", "2024-05-20", 0, 0, "");
        card(context, "DEMO-0005", "办公椅", furniture, "", "2023-09-15", 0, 0, "");
    }

    /** Category names are unique regardless of case. */
    private static long category(Context context, String name) {
        // Only an exact name match, ignoring case, is reused; other results of the lookup are
        // passed over.
        for (AssetCategory category : AssetRepo.categories(context, name, 1)) {
            if (name.equalsIgnoreCase(category.name)) return category.id;
        }
        return AssetRepo.saveCategory(context, 0, name).id;
    }

    private static AssetParty party(Context context, String type, String name, long departmentId) {
        for (AssetParty party : AssetRepo.listParties(context, type, name)) {
            // Name and department must both match, so the same name under another department
            // creates a new party.
            if (name.equalsIgnoreCase(party.name) && party.departmentId == departmentId) return party;
        }
        AssetParty draft = new AssetParty();
        draft.type = type;
        draft.name = name;
        draft.departmentId = departmentId;
        return AssetRepo.saveParty(context, draft);
    }

    private static void card(Context context, String assetNo, String name, long categoryId, String serialNo,
                             String purchaseDate, long departmentId, long personId, String location) {
        // A card is skipped whenever its asset number already finds something, whatever its other
        // fields hold.
        if (AssetRepo.findByScan(context, assetNo) != null) return;
        AssetCard draft = new AssetCard();
        draft.assetNo = assetNo;
        draft.name = name;
        draft.categoryId = categoryId;
        draft.serialNo = serialNo;
        draft.purchaseDate = purchaseDate;
        draft.departmentId = departmentId;
        draft.personId = personId;
        draft.location = location;
        // Empty strings rather than null for the unused fields.
        draft.warehouse = "";
        draft.extJson = "";
        // The flag is personId == 0: true for DEMO-0002, false for DEMO-0001. The last argument
        // becomes e.g. "demo-DEMO-0001".
        AssetRepo.create(context, draft, personId == 0, "demo-" + assetNo);
    }
}
