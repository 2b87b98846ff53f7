/*
 * Stand-in for the shop API (index.php/api, method in param "method"): the methods the app calls,
 * answered with real logic on the in-memory data of ShopServer (own code, written from the app's callers).
 */
package shopserver;

import static shopserver.ShopServer.*;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the shop API methods against ShopServer's in-memory tables. call picks a handler by the
 * exact method name; each handler reads parameters through Req, validates them, and reads or
 * changes rows reached through t, find and where. It returns a JSONObject, JSONArray, String or
 * Boolean, and rejects input by throwing what fail builds, with a code and a message. Handlers
 * share state only through those tables, the session and vcodes maps and cfg, and some also set
 * r.extra or r.setCookie for the response. prepare must run over the seed rows before handlers
 * read them, because timed-buy and group-buy windows, coupon periods and seed order sums are
 * derived only there.
 */
final class Api {
    /**
     * Maps one row to its output form; it declares Exception so row-mapping lambdas can call JSON
     * methods that throw checked exceptions.
     */
    interface Render { JSONObject render(JSONObject o) throws Exception; }

    /**
     * The return type is Object because handlers give back JSONObject, JSONArray, String or
     * Boolean; any name not listed ends in the default branch with unknown_method.
     */
    static Object call(String m, Req r) throws Exception {
        switch (m) {
            // passport
            case "mobileapi.passport.post_login": return postLogin(r);
            case "mobileapi.passport.trust_login": return trustLogin(r);
            case "mobileapi.passport.logout": return logout(r);
            case "mobileapi.passport.send_vcode": return sendVcode(r);
            case "mobileapi.passport.post_signup": return signup(r);
            case "mobileapi.passport.reset_password": return resetPassword(r);
            // member profile
            case "mobileapi.member.get_member_aloneinfo": return profile(r.me());
            case "mobileapi.member.change_member_name": return changeName(r);
            case "mobileapi.member.change_member_mobile": return changeMobile(r);
            case "mobileapi.member.change_member_password": return changePassword(r);
            case "mobileapi.member.upload_image": return uploadImage(r);
            case "mobileapi.member.check_real_membername": return realName(r);
            case "mobileapi.member.get_check_rel_membername": return realNameGet(r);
            // shops, follow
            case "microshop.shop.detail": return shopDetail(r);
            case "mobileapi.member.get_shop_info": return shopInfo(r);
            case "microshop.shop.edit": return shopEdit(r);
            case "mobileapi.member.edit_shop_info": return shopEditInfo(r);
            case "mobileapi.member.open_shop": return openShop(r);
            case "microshop.shop.index": return shopList(r, false);
            case "microshop.shop.recommend": return shopList(r, true);
            case "mobileapi.member.follow": return follow(r);
            case "mobileapi.member.get_follow": return getFollow(r);
            // albums
            case "microshop.special.index": return specialIndex(r);
            case "microshop.special.add": return specialAdd(r);
            case "microshop.special.edit": return specialEdit(r);
            case "microshop.special.del": return specialDel(r);
            case "microshop.special.get_products": return specialProducts(r);
            case "microshop.special.add_product": return specialAddProduct(r);
            case "microshop.special.del_product": return specialDelProduct(r);
            // goods
            case "b2c.goods.get_all_list": return goodsList(r);
            case "mobileapi.goods.get_all_goods": return productList(r);
            case "mobileapi.goods.get_all_cat": return categories();
            case "mobileapi.goods.get_goods_detail": return goodsDetail(r);
            case "mobileapi.member.add_goods_fromthird": return addThirdGoods(r);
            case "mobileapi.member.favorite": return favorites(r);
            // home, articles, promotions
            case "mobileapi.indexad.get_all_list": return new JSONArray(t("ad_groups"));
            case "mobileapi.article.get_all_lists": return articles(r);
            case "mobileapi.article.get_article_content": return article(r);
            case "mobileapi.article.get_fenxiao_content": return fenxiao();
            case "sales.timedbuy.getcat_by_name": return timedSlots();
            case "sales.timedbuy.goods_list": return timedGoods(r);
            case "mobileapi.groupbuy.get_all_list": return groupBuys(r);
            // cart, orders
            case "mobileapi.cart.get_all_list": return cartOut(r.me());
            case "mobileapi.cart.add": return cartAdd(r);
            case "mobileapi.cart.shipping_change": return shippings(r);
            case "mobileapi.cart.payment_change": return payApps(r);
            case "mobileapi.order.create": return orderCreate(r);
            case "mobileapi.member.get_orders": return orders(r);
            case "mobileapi.member.get_order_detail": return orderDetail(r);
            case "mobileapi.member.get_nocomment_goods": return noComment(r);
            case "mobileapi.member.add_comment": return addComment(r);
            case "mobileapi.member.get_addrlists": return addresses(r);
            case "mobileapi.member.addaddr": return addAddress(r);
            case "mobileapi.member.get_coupons": return coupons(r);
            case "mobileapi.member.add_coupon": return addCoupon(r);
            // money
            case "mobileapi.paycenter.do_recharge_pay": return recharge(r);
            case "mobileapi.paycenter.yue_to_recharge_pay": return toBuygoods(r);
            // Reads the member's buygoods balance, which only toBuygoods raises, and returns it
            // through money.
            case "mobileapi.member.get_buygoods_nums": return money(d(r.me(), "buygoods"));
            case "mobileapi.member.get_payment_detail": return paymentDetail(r);
            case "mobileapi.member.checkout_money": return checkout(r);
            case "mobileapi.member.get_banklists": return bankCards(r);
            // The count of the member's bank cards is returned as text, not as a number.
            case "mobileapi.member.get_banknums": return String.valueOf(where("bank_cards", "member_id", id(r.me())).size());
            case "mobileapi.member.addbankcard": return addBankCard(r);
            case "mobileapi.member.delete_bankcard": return deleteBankCard(r);
            // distribution and trade lists
            case "mobileapi.member.get_member_distributor": return distributors(r, 1);
            case "mobileapi.member.get_member_bedistributor": return distributors(r, 2);
            case "mobileapi.member.get_member_customer": return customers(r);
            // The second argument is the order's online flag: 1 lists online sales and 0 lists
            // offline ones.
            case "mobileapi.member.get_member_sale": return sales(r, 1);
            case "mobileapi.member.get_member_linesale": return sales(r, 0);
            case "mobileapi.member.get_member_purchase": return purchases(r);
            case "mobileapi.member.get_member_inventory": return inventory(r);
            // misc
            case "mobileapi.member.send_msg": return feedback(r);
            case "mobileapi.member.get_kefu_tellphone": return hotline();
            default: throw fail("unknown_method", "未知方法 " + m);
        }
    }

    /** Derived seed fields: times relative to load, order sums. */
    static void prepare() throws Exception {
        // Offsets are stored in hours (from_h, to_h) and turned into times from t0, so t0 = 1000
        // with from_h = 2 gives from_time 1000 + 7200 = 8200.
        for (String tab : new String[] {"timedbuy_rules", "groupbuys"})
            for (JSONObject o : t(tab)) o.put("from_time", t0 + o.optLong("from_h") * 3600).put("to_time", t0 + o.optLong("to_h") * 3600);
        // Coupon kinds use day offsets instead, 86400 per day, so to_d = 30 ends 30 days after t0.
        for (JSONObject o : t("coupon_kinds")) o.put("from_time", t0 + o.optLong("from_d") * 86400).put("to_time", t0 + o.optLong("to_d") * 86400);
        // Seed orders carry only their items, freight and discount; sums fills in the derived
        // totals that list handlers read.
        for (JSONObject o : t("orders")) sums(o);
    }

    /**
     * Recomputes cost_item, total_amount and gongxian from the order's items. Prices come from the
     * item snapshot, while commission comes from the current product. For example, items 10 × 2
     * and 5 × 1 give cost 25; with cost_freight 8 and pmt_order 3, total_amount is 30.
     */
    static void sums(JSONObject o) throws Exception {
        double cost = 0, gx = 0;
        JSONArray items = o.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            cost += d(it, "price") * it.optInt("quantity");
            JSONObject[] gp = product(it.optString("product_id"));
            // An item whose product no longer exists still counts toward cost but adds nothing to
            // gongxian.
            if (gp != null) gx += d(gp[1], "commission") * it.optInt("quantity");
        }
        o.put("cost_item", money(cost)).put("total_amount", money(cost + d(o, "cost_freight") - d(o, "pmt_order")));
        // Commission counts only for orders tied to a shop; an order with an empty shop_id gets
        // gongxian 0 whatever its items.
        o.put("gongxian", money(o.optString("shop_id").isEmpty() ? 0 : gx));
    }

    // ------------------------------------------------------------ helpers
    static double d(JSONObject o, String k) { return o.optDouble(k, 0); }
    static String id(JSONObject m) { return m.optString("member_id"); }
    static JSONObject member(String id) { return find("members", "member_id", id); }
    static JSONObject shopOf(String memberId) { return find("shops", "member_id", memberId); }
    static JSONObject goods(String gid) { return find("goods", "goods_id", gid); }
    /**
     * Prefers the member's name and falls back to uname. A null member, such as a failed lookup,
     * gives an empty string.
     */
    static String showName(JSONObject m) {
        if (m == null) return "";
        return m.optString("name").isEmpty() ? m.optString("uname") : m.optString("name");
    }
    /** A buyer's name; JSON null for a guest without a member, which the app shows as 匿名. */
    static Object buyerName(String memberId) { JSONObject m = member(memberId); return m == null ? JSONObject.NULL : showName(m); }
    /**
     * A null goods counts as not on sale, so callers can pass a lookup result straight in. Only
     * marketable exactly 1 is on sale.
     */
    static boolean sell(JSONObject g) { return g != null && g.optInt("marketable") == 1; }

    /** {goods, product} for a product id, or null. */
    static JSONObject[] product(String pid) {
        // Scans every product of every goods row in order, skipping goods without a products
        // array, and returns the first match.
        for (JSONObject g : t("goods")) {
            JSONArray ps = g.optJSONArray("products");
            for (int i = 0; ps != null && i < ps.length(); i++)
                if (ps.optJSONObject(i).optString("product_id").equals(pid)) return new JSONObject[] {g, ps.optJSONObject(i)};
        }
        return null;
    }

    /**
     * With a null renderer the rows themselves go into the array, not copies, so the caller
     * serialises live table objects.
     */
    static JSONArray arr(List<JSONObject> rows, Render f) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) a.put(f == null ? o : f.render(o));
        return a;
    }
    /**
     * Unlike arr, this keeps a List so the results can still be sorted and paged before output.
     */
    static List<JSONObject> map(List<JSONObject> rows, Render f) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : rows) out.add(f.render(o));
        return out;
    }

    /**
     * Pages are numbered from 1, and the page size comes from cfg page_size (default 10). With
     * size 10, page 3 covers rows 20 to 29. A page number of 0 or below clamps to the first page,
     * and a page past the end is empty. The returned subList is a view over rows.
     */
    static List<JSONObject> page(List<JSONObject> rows, int pageNo) {
        int size = cfg.optInt("page_size", 10), from = Math.max(0, (pageNo - 1) * size);
        return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + size));
    }

    /** Sorts by "field [asc|desc]" when field is allowed; absent keeps the given order. */
    static void sort(List<JSONObject> rows, String orderby, String... allowed) {
        // Values compare as numbers through optDouble, with missing or non-numeric values as 0.
        // List.sort is stable, so equal keys keep their earlier order.
        if (orderby == null) return;
        // "price desc" splits into field price and direction desc. Only "desc" in any case
        // reverses the order; any other second word, or none, sorts ascending.
        String[] p = orderby.trim().split("\\s+");
        // An empty or unlisted field throws bad_param instead of being ignored.
        if (!Arrays.asList(allowed).contains(p[0])) throw fail("bad_param", "不支持的排序 " + orderby);
        Comparator<JSONObject> c = Comparator.comparingDouble(o -> o.optDouble(p[0], 0));
        rows.sort(p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c);
    }

    /**
     * Returns a new list and leaves the table untouched.
     */
    static List<JSONObject> newestFirst(List<JSONObject> rows, String timeKey) {
        List<JSONObject> l = new ArrayList<>(rows);
        // Reversing before the stable descending sort makes rows with equal times come out
        // latest-added first.
        Collections.reverse(l);
        l.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(timeKey)).reversed());
        return l;
    }

    static double amount(Req r, String k) {
        String v = r.req(k);
        // The parameter is required and must be plain digits with at most two decimals, and above
        // zero. So "12.5" passes, while "0", ".5" and "1.234" are rejected.
        if (!v.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(v) <= 0) throw fail("bad_param", "金额错误");
        return Double.parseDouble(v);
    }

    /**
     * Adds in and subtracts out from the member's advance balance, then appends an advance_log row
     * holding the balance after the change. It never checks for funds; each caller checks the
     * balance before spending.
     */
    static void log(JSONObject m, String how, double in, double out) throws Exception {
        m.put("advance", money(d(m, "advance") + in - out));
        t("advance_log").add(new JSONObject().put("member_id", id(m)).put("mtime", now()).put("paymethod", how)
                .put("import_money", money(in)).put("explode_money", money(out)).put("member_advance", m.optString("advance")));
    }

    static JSONObject ok() { return new JSONObject(); }
    /** New object with the given fields of o (absent ones as ""). */
    static JSONObject copy(JSONObject o, String... keys) throws Exception {
        JSONObject c = new JSONObject();
        // Keys absent from o become "". Nested objects are put by reference, so the copy shares
        // them with the row.
        for (String k : keys) c.put(k, o.has(k) ? o.get(k) : "");
        return c;
    }
    /**
     * Turns a failed lookup into not_found with the caller's message, and otherwise passes the row
     * through.
     */
    static JSONObject must(JSONObject o, String msg) { if (o == null) throw fail("not_found", msg); return o; }
    /**
     * Accepts exactly 11 digits starting with 1.
     */
    static void mobileOk(String mobile) { if (!mobile.matches("1\\d{10}")) throw fail("bad_param", "手机号码格式错误"); }

    // ------------------------------------------------------------ passport
    static JSONObject profile(JSONObject m) throws Exception {
        // Builds the member view. advance is reformatted through money, and member_type defaults
        // to 1. shop_id is "" when the member has no shop. follow_num counts follows rows the
        // member created; fans_num counts rows that point at the member.
        String id = id(m);
        JSONObject shop = shopOf(id);
        JSONObject o = copy(m, "member_id", "uname", "name", "mobile", "avatar", "cover", "agency_id").put("advance", money(d(m, "advance")))
                .put("member_type", m.optInt("member_type", 1)).put("shop_id", shop == null ? "" : shop.optString("shop_id"))
                .put("follow_num", where("follows", "member_id", id).size()).put("fans_num", where("follows", "follow_id", id).size());
        // microshop_info is present only for members who own a shop.
        if (shop != null) o.put("microshop_info", shopOut(shop));
        return o;
    }

    static JSONObject login(Req r, JSONObject m) throws Exception {
        // Binds the request's session to the member and clears any pending captcha, then sends the
        // session id as a cookie.
        Sess s = r.session();
        s.memberId = id(m);
        s.captcha = null;
        r.setCookie = "SESSID=" + s.id + "; Path=/";
        return profile(m);
    }

    static Object postLogin(Req r) throws Exception {
        // The captcha is compared, ignoring case, only when the session holds one and verifycode
        // is sent.
        String uname = r.req("uname"), pw = r.req("password"), code = r.p("verifycode");
        if (r.sess != null && r.sess.captcha != null && code != null && !r.sess.captcha.equalsIgnoreCase(code))
            throw fail("bad_vcode", "验证码错误");
        // The login name matches uname ignoring case, or mobile exactly. Members with an empty
        // password, such as those created by trust_login, never match here.
        for (JSONObject m : t("members"))
            if ((m.optString("uname").equalsIgnoreCase(uname) || m.optString("mobile").equals(uname)) && !m.optString("password").isEmpty()
                    && m.optString("password").equals(pw)) return login(r, m);
        throw fail("bad_login", "帐号或密码错误");
    }

    static JSONObject newMember(String uname, String pw, String mobile, String name) throws Exception {
        // Starts every new member with zero balances, agency 0, member_type 1, cfg's default
        // avatar and cover, and an empty trust list of third-party keys.
        JSONObject m = new JSONObject().put("member_id", nextId("members", "member_id")).put("uname", uname).put("password", pw)
                .put("name", name).put("mobile", mobile).put("advance", "0.00").put("buygoods", "0.00")
                .put("avatar", cfg.optString("default_avatar")).put("cover", cfg.optString("default_cover"))
                .put("agency_id", "0").put("member_type", 1).put("regtime", now()).put("trust", new JSONArray());
        t("members").add(m);
        return m;
    }

    static Object trustLogin(Req r) throws Exception {
        // The trust key joins provider and openid, such as "weixin:abc". Only the three listed
        // providers are accepted.
        String prov = r.req("provider_code"), key = prov + ":" + r.req("openid");
        if (!Arrays.asList("sina", "qzone", "weixin").contains(prov)) throw fail("bad_param", "不支持的登录方式");
        // A member whose trust array already holds the key is logged in; otherwise a new member is
        // made.
        for (JSONObject m : t("members")) {
            JSONArray tr = m.optJSONArray("trust");
            for (int i = 0; tr != null && i < tr.length(); i++) if (tr.optString(i).equals(key)) return login(r, m);
        }
        // The new member's uname is the trust key and its password and mobile are empty. Its name
        // comes from nickname, then realname, then "".
        String nick = r.p("nickname") != null ? r.p("nickname") : r.p("realname") != null ? r.p("realname") : "";
        JSONObject m = newMember(key, "", "", nick);
        m.getJSONArray("trust").put(key);
        return login(r, m);
    }

    static Object logout(Req r) {
        // Without a session nothing is removed and no cookie is sent, but the call still succeeds.
        if (r.sess != null) {
            sessions.remove(r.sess.id);
            r.setCookie = "SESSID=deleted; Path=/; Max-Age=0";
        }
        return ok();
    }

    static JSONObject byMobile(String mobile) {
        // Also matches uname, because signup stores the mobile number as uname.
        for (JSONObject m : t("members")) if (m.optString("mobile").equals(mobile) || m.optString("uname").equals(mobile)) return m;
        return null;
    }

    static Object sendVcode(Req r) {
        String mobile = r.req("mobile"), type = r.req("type");
        mobileOk(mobile);
        // signup requires an unregistered number and forgot a registered one; any other type is
        // bad_param.
        if (type.equals("signup")) { if (byMobile(mobile) != null) throw fail("exists", "该手机号已注册"); }
        else if (type.equals("forgot")) { if (byMobile(mobile) == null) throw fail("not_found", "该手机号未注册"); }
        else throw fail("bad_param", "类型错误");
        // The code has six digits (100000 to 999999). It is stored with its type and an expiry of
        // now() + 600, so a new request replaces the previous code for that number.
        String code = String.valueOf(100000 + RND.nextInt(900000));
        vcodes.put(mobile, new String[] {code, type, String.valueOf(now() + 600)});
        // The code is only printed to the console; nothing else delivers it.
        System.out.println("[shopserver] SMS to " + mobile + ": 验证码 " + code);
        return ok();
    }

    static void checkVcode(String mobile, String type, String code) {
        String[] v = vcodes.get(mobile);
        // Fails on no code, a code for another type, an expired code or a wrong code. A wrong code
        // is kept, so it can be retried until expiry.
        if (v == null || !v[1].equals(type) || Long.parseLong(v[2]) < now() || !v[0].equals(code)) throw fail("bad_vcode", "验证码错误或已过期");
        // A successful check removes the code, so each code works once.
        vcodes.remove(mobile);
    }

    static Object signup(Req r) throws Exception {
        // The uname parameter is the mobile number; the new member gets it as both uname and
        // mobile.
        String mobile = r.req("uname"), code = r.req("vcode"), pw = r.req("password");
        mobileOk(mobile);
        // The duplicate check runs before checkVcode so a taken number does not use up the code.
        if (byMobile(mobile) != null) throw fail("exists", "该手机号已注册");
        checkVcode(mobile, "signup", code);
        JSONObject m = newMember(mobile, pw, mobile, "");
        // agency_id is kept only when it names an existing member. Signup returns the profile but
        // does not log in.
        if (member(r.p("agency_id")) != null) m.put("agency_id", r.p("agency_id"));
        return profile(m);
    }

    static Object resetPassword(Req r) throws Exception {
        String mobile = r.req("mobile"), code = r.req("vcode"), pw = r.req("password");
        // An unknown number fails before the code is checked.
        JSONObject m = must(byMobile(mobile), "该手机号未注册");
        checkVcode(mobile, "forgot", code);
        m.put("password", pw);
        return ok();
    }

    // ------------------------------------------------------------ profile
    static Object changeName(Req r) throws Exception {
        JSONObject m = r.me();
        String name = r.req("name");
        // Counts code points, so a character outside the BMP counts once; 15 such characters pass.
        if (name.codePointCount(0, name.length()) > 15) throw fail("bad_param", "昵称最多15个字");
        m.put("name", name);
        return profile(m);
    }

    static Object changeMobile(Req r) throws Exception {
        JSONObject m = r.me();
        String mobile = r.req("mobile");
        mobileOk(mobile);
        JSONObject other = byMobile(mobile);
        // The member may resubmit their own number; a number held as mobile or uname by anyone
        // else is refused.
        if (other != null && other != m) throw fail("exists", "该手机号已被绑定");
        m.put("mobile", mobile);
        return profile(m);
    }

    static Object changePassword(Req r) throws Exception {
        JSONObject m = r.me();
        String old = r.req("old_password"), pw = r.req("new_password");
        // The old password must equal the stored one exactly before the new one is saved.
        if (!old.equals(m.optString("password"))) throw fail("bad_password", "原密码错误");
        m.put("password", pw);
        return ok();
    }

    static Object uploadImage(Req r) throws Exception {
        JSONObject m = r.me();
        String type = r.req("type");
        // f[1] is handed to store with the bytes in f[2]. The type is checked before the file.
        Object[] f = r.file();
        if (!type.equals("cover") && !type.equals("avatar")) throw fail("bad_param", "类型错误");
        if (f == null || ((byte[]) f[2]).length == 0) throw fail("bad_param", "没有上传文件");
        String url = store((byte[]) f[2], (String) f[1]);
        m.put(type, url);
        // The returned value is the stored image URL, and the refreshed profile rides along in
        // r.extra.
        r.extra = profile(m);
        return url;
    }

    /**
     * Checks the 18-character ID check digit. The first 17 digits are multiplied by the weights
     * and summed, and sum mod 11 indexes "10X98765432". For example, a sum of 100 gives 100 % 11 =
     * 1, so the last character must be '0'. A lowercase x is accepted through toUpperCase.
     */
    static boolean idChecksum(String n) {
        if (n.length() != 18) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int s = 0;
        for (int i = 0; i < 17; i++) s += (n.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(s % 11) == Character.toUpperCase(n.charAt(17));
    }

    static Object realName(Req r) throws Exception {
        JSONObject m = r.me();
        String name = r.req("real_name"), num = r.req("identity_num");
        // Accepts 14 or 17 digits followed by one digit or letter, that is 15 or 18 characters.
        if (!num.matches("\\d{14}[0-9a-zA-Z]|\\d{17}[0-9a-zA-Z]")) throw fail("bad_param", "身份证号码格式错误");
        JSONObject old = find("real_names", "member_id", id(m));
        Object[] f = r.file();
        // The image is a new upload if one is sent, else the previous row's image, else "".
        String img = f != null ? store((byte[]) f[2], (String) f[1]) : old != null ? old.optString("upimage") : "";
        // is_checked is 2 for an 18-character number that fails the checksum, and 1 for one that
        // passes and has an image. It is 0 otherwise, including every 15-character number.
        int checked = num.length() == 18 && !idChecksum(num) ? 2 : num.length() == 18 && !img.isEmpty() ? 1 : 0;
        // The row is replaced, not merged, so the member has at most one real-name row.
        if (old != null) t("real_names").remove(old);
        JSONObject row = new JSONObject().put("member_id", id(m)).put("real_name", name).put("identity_num", num).put("upimage", img).put("is_checked", checked);
        t("real_names").add(row);
        return row;
    }

    static Object realNameGet(Req r) throws Exception {
        JSONObject row = find("real_names", "member_id", id(r.me()));
        // Returns an empty array when nothing was submitted, else an array of the one row.
        return row == null ? new JSONArray() : new JSONArray().put(row);
    }

    // ------------------------------------------------------------ shops
    static JSONObject shopOut(JSONObject s) throws Exception {
        // Shop view mixing shop fields with the owner's avatar, cover and display name. info
        // repeats desc, and shop_link is built from cfg site and the shop id. The follow counts
        // are those of the owner member.
        String owner = s.optString("member_id");
        JSONObject m = member(owner);
        return copy(s, "shop_id", "member_id", "shop_name", "desc", "wx_name", "see_num", "recommend").put("info", s.optString("desc"))
                .put("avatar", m.optString("avatar")).put("cover", m.optString("cover")).put("owner_name", showName(m))
                .put("shop_link", cfg.optString("site") + "/index.php/wap/microshop-shop-" + s.optString("shop_id") + ".html")
                .put("follow_num", where("follows", "member_id", owner).size()).put("fans_num", where("follows", "follow_id", owner).size());
    }

    static JSONObject ownShop(JSONObject me, String shopId) {
        // A missing shop gives not_found, and another member's shop gives forbidden.
        JSONObject s = must(find("shops", "shop_id", shopId), "店铺不存在");
        if (!s.optString("member_id").equals(id(me))) throw fail("forbidden", "不是你的店铺");
        return s;
    }

    static Object shopDetail(Req r) throws Exception {
        String sid = r.p("shop_id");
        // Looks up by shop_id when given, otherwise by owner, in which case member_id is required.
        JSONObject s = must(sid != null ? find("shops", "shop_id", sid) : shopOf(r.req("member_id")), "店铺不存在");
        JSONObject viewer = r.member();
        // Views count only for lookups by shop_id by anyone other than the owner, guests included.
        if (sid != null && (viewer == null || !id(viewer).equals(s.optString("member_id")))) s.put("see_num", s.optInt("see_num") + 1);
        return new JSONObject().put("data", shopOut(s));
    }

    static Object shopInfo(Req r) throws Exception {
        JSONObject s = must(shopOf(id(r.me())), "您还没有开店");
        return new JSONArray().put(shopOut(s));
    }

    static Object shopEdit(Req r) throws Exception {
        JSONObject me = r.me();
        String name = r.req("shop_name");
        JSONObject s = ownShop(me, r.req("shop_id"));
        // The length limit counts UTF-16 units, unlike changeName's code points, and is checked
        // only after ownership.
        if (name.length() > 30) throw fail("bad_param", "店铺名称过长");
        s.put("shop_name", name);
        return shopOut(s);
    }

    static Object shopEditInfo(Req r) throws Exception {
        JSONObject s = ownShop(r.me(), r.req("shop_id"));
        // At least one of desc and wx_name must be sent; only the ones sent are changed.
        if (r.p("desc") == null && r.p("wx_name") == null) throw fail("bad_param", "没有要修改的内容");
        if (r.p("desc") != null) s.put("desc", r.p("desc"));
        if (r.p("wx_name") != null) s.put("wx_name", r.p("wx_name"));
        return shopOut(s);
    }

    static Object openShop(Req r) throws Exception {
        JSONObject me = r.meChecked();
        // Each member may open one shop.
        if (shopOf(id(me)) != null) throw fail("exists", "您已经开过店了");
        String agency = r.req("agency_id"), name = r.req("shop_name");
        // The recommender must be an existing member other than the caller. It overwrites any
        // agency_id the member got at signup.
        if (member(agency) == null || agency.equals(id(me))) throw fail("not_found", "推荐人不存在");
        if (name.length() > 30) throw fail("bad_param", "店铺名称过长");
        JSONObject s = new JSONObject().put("shop_id", nextId("shops", "shop_id")).put("member_id", id(me)).put("shop_name", name)
                .put("desc", "").put("wx_name", "").put("see_num", 0).put("recommend", 0);
        t("shops").add(s);
        me.put("agency_id", agency);
        return new JSONObject().put("data", new JSONObject().put("shop_id", s.optString("shop_id")));
    }

    /**
     * Filters shops by a case-insensitive name substring. The recommend list keeps shops flagged
     * recommend = 1 or whose owner's agency_id equals the given agency_id. Rows default to see_num
     * descending; total_results counts all matches before paging.
     */
    static Object shopList(Req r, boolean recommend) throws Exception {
        String kw = r.p("shop_name"), agency = r.p("agency_id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : t("shops")) {
            if (kw != null && !s.optString("shop_name").toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT))) continue;
            if (recommend && s.optInt("recommend") != 1 && (agency == null || !agency.equals(member(s.optString("member_id")).optString("agency_id")))) continue;
            rows.add(shopOut(s));
        }
        String order = r.p("order") == null ? "see_num" : r.p("order");
        // The order field must be see_num, shop_id, follow_num or fans_num, or sort throws
        // bad_param.
        sort(rows, order + " " + (r.p("order_type") == null ? "DESC" : r.p("order_type")), "see_num", "shop_id", "follow_num", "fans_num");
        return new JSONObject().put("total_results", rows.size()).put("items", arr(page(rows, r.num("page_no", 1)), null));
    }

    static Object follow(Req r) throws Exception {
        JSONObject me = r.meChecked();
        String fid = r.req("follow_id");
        // The target must exist and not be the caller, and each pair may be followed only once.
        must(member(fid), "会员不存在");
        if (fid.equals(id(me))) throw fail("bad_param", "不能关注自己");
        for (JSONObject f : where("follows", "member_id", id(me))) if (f.optString("follow_id").equals(fid)) throw fail("exists", "已经关注过了");
        // The time stamp orders getFollow's newest-first list.
        t("follows").add(new JSONObject().put("member_id", id(me)).put("follow_id", fid).put("time", now()));
        return ok();
    }

    static Object getFollow(Req r) throws Exception {
        // Lists another member's follows when member_id is sent, else the caller's.
        String mid = r.p("member_id") != null ? r.p("member_id") : id(r.me());
        JSONArray items = new JSONArray();
        for (JSONObject f : newestFirst(where("follows", "member_id", mid), "time")) {
            JSONObject s = shopOf(f.optString("follow_id"));
            // Followed members without a shop are skipped, so total_results counts only listed
            // shops.
            if (s != null) items.put(shopOut(s));
        }
        return new JSONObject().put("total_results", items.length()).put("items", items);
    }

    // ------------------------------------------------------------ albums
    static JSONObject spProductOut(JSONObject sp) throws Exception {
        // detail is JSON null when the product is gone or its goods is off sale, so an album can
        // show entries without detail.
        JSONObject[] gp = product(sp.optString("product_id"));
        Object detail = JSONObject.NULL;
        if (gp != null && sell(gp[0]))
            detail = new JSONObject().put("goods_id", gp[0].optString("goods_id")).put("product_id", gp[1].optString("product_id"))
                    .put("title", gp[0].optString("name")).put("price", gp[1].optString("price")).put("fav_num", favCount(gp[0].optString("goods_id")))
                    .put("images", new JSONObject().put("thisuasm_url", gp[0].optString("image")));
        return copy(sp, "special_products_id", "special_id", "product_id", "goods_id", "buy_code").put("detail", detail);
    }

    static String specialUrl(JSONObject sp) { return cfg.optString("site") + "/index.php/wap/microshop-special-" + sp.optString("special_id") + ".html"; }

    static JSONObject specialOut(JSONObject sp) throws Exception {
        // Embeds every product of the album, unpaged, with products_count equal to that total.
        List<JSONObject> ps = where("special_products", "special_id", sp.optString("special_id"));
        return copy(sp, "special_id", "shop_id", "special_name", "see_num", "createtime").put("products_count", ps.size()).put("special_url", specialUrl(sp)).put("products", arr(ps, Api::spProductOut));
    }

    static JSONObject ownSpecial(Req r) {
        // The album must exist and belong to one of the caller's shops, or ownShop throws.
        JSONObject me = r.meChecked();
        JSONObject sp = must(find("specials", "special_id", r.req("special_id")), "专辑不存在");
        ownShop(me, sp.optString("shop_id"));
        return sp;
    }

    static Object specialIndex(Req r) throws Exception {
        String sid = r.p("shop_id");
        // Without shop_id it finds the shop of member_id; a member without a shop gives an empty
        // shop id to search by.
        if (sid == null) { JSONObject s = shopOf(r.req("member_id")); sid = s == null ? "" : s.optString("shop_id"); }
        // Albums are listed newest first by createtime.
        JSONArray list = arr(newestFirst(where("specials", "shop_id", sid), "createtime"), Api::specialOut);
        return new JSONObject().put("items", new JSONObject().put("list", list).put("total_results", list.length()));
    }

    static Object specialAdd(Req r) throws Exception {
        JSONObject s = ownShop(r.meChecked(), r.req("shop_id"));
        String name = r.req("special_name");
        JSONObject sp = new JSONObject().put("special_id", nextId("specials", "special_id")).put("shop_id", s.optString("shop_id"))
                .put("special_name", name).put("see_num", 0).put("createtime", now());
        t("specials").add(sp);
        return specialOut(sp);
    }

    static Object specialEdit(Req r) throws Exception {
        JSONObject sp = ownSpecial(r);
        sp.put("special_name", r.req("special_name"));
        return specialOut(sp);
    }

    static Object specialDel(Req r) {
        JSONObject sp = ownSpecial(r);
        // An optional shop_id must match the album's shop.
        if (r.p("shop_id") != null && !r.p("shop_id").equals(sp.optString("shop_id"))) throw fail("forbidden", "店铺不符");
        t("specials").remove(sp);
        // Also removes the album's product rows so none are left pointing at a deleted album.
        t("special_products").removeAll(where("special_products", "special_id", sp.optString("special_id")));
        return ok();
    }

    static Object specialProducts(Req r) throws Exception {
        JSONObject sp = must(find("specials", "special_id", r.req("special_id")), "专辑不存在");
        int pageNo = r.num("page_no", 1);
        JSONObject viewer = r.member(), shop = find("shops", "shop_id", sp.optString("shop_id"));
        // The view count rises only on page 1, and only when the viewer is not the shop owner or
        // the shop cannot be found.
        if (pageNo == 1 && (viewer == null || shop == null || !id(viewer).equals(shop.optString("member_id")))) sp.put("see_num", sp.optInt("see_num") + 1);
        List<JSONObject> ps = where("special_products", "special_id", sp.optString("special_id"));
        JSONObject info = copy(sp, "special_id", "special_name", "shop_id", "see_num").put("special_url", specialUrl(sp))
                .put("products", arr(page(ps, pageNo), Api::spProductOut));
        // total_results counts all album products, while products holds only the requested page.
        return new JSONObject().put("total_results", ps.size()).put("special_info", info);
    }

    static Object specialAddProduct(Req r) throws Exception {
        JSONObject sp = ownSpecial(r);
        String pid = r.req("product_id");
        JSONObject[] gp = product(pid);
        // Only products of goods on sale may be added, and a product only once per album.
        if (gp == null || !sell(gp[0])) throw fail("not_found", "商品不存在");
        for (JSONObject o : where("special_products", "special_id", sp.optString("special_id")))
            if (o.optString("product_id").equals(pid)) throw fail("exists", "该商品已在专辑中");
        String id = nextId("special_products", "special_products_id");
        JSONObject row = new JSONObject().put("special_products_id", id).put("special_id", sp.optString("special_id")).put("product_id", pid)
                .put("goods_id", gp[0].optString("goods_id")).put("buy_code", "BC" + id).put("createtime", now());
        t("special_products").add(row);
        return spProductOut(row);
    }

    static Object specialDelProduct(Req r) {
        JSONObject me = r.meChecked();
        JSONObject row = find("special_products", "special_products_id", r.req("special_products_id"));
        // A row whose album no longer exists is treated as missing.
        JSONObject sp = row == null ? null : find("specials", "special_id", row.optString("special_id"));
        if (sp == null) throw fail("not_found", "专辑商品不存在");
        ownShop(me, sp.optString("shop_id"));
        t("special_products").remove(row);
        return ok();
    }

    // ------------------------------------------------------------ goods
    static int favCount(String gid) { return where("favorites", "goods_id", gid).size(); }

    /**
     * Collects the category and all its descendants by repeating passes until a pass adds nothing,
     * so row order does not matter. For example, 1 with child 5 and grandchild 9 gives {1, 5, 9}.
     * An unknown id gives just itself.
     */
    static Set<String> catTree(String cat) {
        Set<String> s = new HashSet<>(Collections.singleton(cat));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JSONObject c : t("categories")) if (s.contains(c.optString("parent_id")) && s.add(c.optString("cat_id"))) grew = true;
        }
        return s;
    }

    static boolean has(String text, String kw) { return text.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT)); }

    /**
     * All filters must hold at once, and only goods on sale pass. cat_id matches the whole
     * subtree, and the keyword matches name or brief ignoring case. A virtual category applies
     * only the criteria it defines.
     */
    static List<JSONObject> goodsMatching(Req r) {
        Set<String> cats = r.p("cat_id") == null ? null : catTree(r.p("cat_id"));
        String kw = r.p("search_keyword");
        JSONObject vc = r.p("virtual_cat_id") == null ? null : find("virtual_cats", "virtual_cat_id", r.p("virtual_cat_id"));
        // An unknown virtual_cat_id fails instead of being ignored.
        if (r.p("virtual_cat_id") != null && vc == null) throw fail("not_found", "分类不存在");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : t("goods")) {
            if (!sell(g) || cats != null && !cats.contains(g.optString("cat_id"))) continue;
            if (kw != null && !has(g.optString("name"), kw) && !has(g.optString("brief"), kw)) continue;
            if (vc != null) {
                JSONArray ids = vc.optJSONArray("goods");
                // Membership is tested by looking for the quoted id in the array's JSON text, so
                // only ids stored as JSON strings match.
                if (ids != null && !ids.toString().contains("\"" + g.optString("goods_id") + "\"")) continue;
                // The limit is compared with the goods price, not the prices of its products.
                if (vc.has("price_max") && d(g, "price") > d(vc, "price_max")) continue;
                if (vc.has("keyword") && !has(g.optString("name"), vc.optString("keyword"))) continue;
                if (vc.has("cat_id") && !catTree(vc.optString("cat_id")).contains(g.optString("cat_id"))) continue;
            }
            out.add(g);
        }
        return out;
    }

    static Object goodsList(Req r) throws Exception {
        // iid and title repeat goods_id and name; favourites are counted per goods.
        List<JSONObject> rows = map(goodsMatching(r), g -> copy(g, "goods_id", "name", "brief", "price", "mktprice", "buy_count", "view_count")
                .put("iid", g.optString("goods_id")).put("title", g.optString("name")).put("goods_favorite_count", favCount(g.optString("goods_id")))
                .put("default_img_url", g.optString("image")));
        sort(rows, r.p("orderby"), "buy_count", "price", "view_count", "goods_id", "goods_favorite_count");
        // total_results counts all matches, and the page sits under items.item.
        return new JSONObject().put("total_results", rows.size()).put("items", new JSONObject().put("item", arr(page(rows, r.num("page_no", 1)), null)));
    }

    /**
     * Lists one row per product of each matching goods, named as goods name plus spec. It takes
     * the page from n_page, not page_no.
     */
    static Object productList(Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String minCom = r.p("mcommission");
        for (JSONObject g : goodsMatching(r)) {
            JSONArray ps = g.optJSONArray("products");
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                // mcommission is parsed with Double.parseDouble, so text that is not a number
                // throws NumberFormatException rather than a fail error.
                if (minCom != null && d(p, "commission") < Double.parseDouble(minCom)) continue;
                String spec = p.optString("spec");
                rows.add(copy(p, "product_id", "bn", "commission", "price", "store").put("goods_id", g.optString("goods_id"))
                        .put("name", spec.isEmpty() ? g.optString("name") : g.optString("name") + " " + spec).put("buy_count", g.optInt("buy_count"))
                        .put("view_count", g.optInt("view_count")).put("mktprice", g.optString("mktprice")).put("goods_img", g.optString("image")));
            }
        }
        sort(rows, r.p("orderby"), "commission", "buy_count", "price", "view_count");
        return new JSONObject().put("total_results", rows.size()).put("items", new JSONObject().put("item", arr(page(rows, r.num("n_page", 1)), null)));
    }

    static Object categories() throws Exception {
        return arr(t("categories"), c -> copy(c, "cat_id", "name", "parent_id"));
    }

    static Object goodsDetail(Req r) throws Exception {
        // A missing goods gives null, which sell treats as off sale.
        JSONObject g = goods(r.req("goods_id"));
        if (!sell(g)) throw fail("not_found", "商品不存在或已下架");
        JSONArray ps = g.getJSONArray("products");
        JSONObject p = null;
        for (int i = 0; i < ps.length(); i++) {
            JSONObject x = ps.getJSONObject(i);
            // With product_id the last match wins. Without it, the first product is kept until a
            // later one has stock while the kept one has none, giving the first in-stock product.
            // For example, stores [0, 0, 3, 5] pick the third.
            if (r.p("product_id") != null ? x.optString("product_id").equals(r.p("product_id")) : p == null || p.optInt("store") <= 0 && x.optInt("store") > 0) p = x;
        }
        if (p == null) throw fail("not_found", "货品不存在");
        // Every successful detail call counts as a view.
        g.put("view_count", g.optInt("view_count") + 1);
        // The main image comes first, followed by any extra images added through addThirdGoods.
        JSONArray images = new JSONArray().put(g.optString("image")), extra = g.optJSONArray("images");
        for (int i = 0; extra != null && i < extra.length(); i++) images.put(extra.get(i));
        JSONArray comments = new JSONArray();
        for (JSONObject c : newestFirst(where("comments", "goods_id", g.optString("goods_id")), "time"))
            comments.put(copy(c, "goods_point", "service_point", "comment").put("show_name", showName(member(c.optString("member_id")))).put("time", time(c.optLong("time"))));
        String[] pk = {"product_id", "spec", "price", "store", "bn"};
        JSONObject out = copy(g, "goods_id", "name", "brief", "intro", "unit", "mktprice", "buy_count", "view_count");
        // Top-level product fields describe the chosen product, while products lists all of them.
        for (String k : pk) out.put(k, p.opt(k));
        return out.put("fav_num", favCount(g.optString("goods_id"))).put("default_img_url", g.optString("image")).put("images", images)
                .put("comments", comments).put("products", arr(listOf(ps), x -> copy(x, pk)));
    }

    /**
     * Null-safe; a missing array gives an empty list.
     */
    static List<JSONObject> listOf(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static Object addThirdGoods(Req r) throws Exception {
        // Only shop owners may add goods, and every call needs an uploaded image.
        JSONObject me = r.me(), shop = shopOf(id(me));
        if (shop == null) throw fail("forbidden", "请先开店");
        Object[] f = r.file();
        if (f == null) throw fail("bad_param", "没有上传图片");
        String gid = r.p("goods_id");
        // With goods_id, the image is appended to one of the caller's own goods and nothing else
        // changes.
        if (gid != null) {
            JSONObject g = must(goods(gid), "商品不存在");
            if (!g.optString("shop_id").equals(shop.optString("shop_id"))) throw fail("forbidden", "不是你的商品");
            if (!g.has("images")) g.put("images", new JSONArray());
            g.getJSONArray("images").put(store((byte[]) f[2], (String) f[1]));
            return gid;
        }
        // store here is the stock text; the later store(...) calls still reach the file-saving
        // method because Java keeps method and variable names apart.
        String name = r.req("name"), price = r.req("price"), store = r.p("store") == null ? "0" : r.p("store");
        if (!price.matches("\\d+(\\.\\d{1,2})?")) throw fail("bad_param", "价格错误");
        // Stock defaults to "0" and allows 1 to 6 digits.
        if (!store.matches("\\d{1,6}")) throw fail("bad_param", "库存错误");
        long pid = 0;
        // The new product id is the largest numeric product id plus 1, e.g. 120 gives 121. A
        // non-numeric product id makes Long.parseLong throw.
        for (JSONObject g : t("goods")) for (JSONObject p : listOf(g.optJSONArray("products"))) pid = Math.max(pid, Long.parseLong(p.optString("product_id")));
        gid = nextId("goods", "goods_id");
        String pr = money(Double.parseDouble(price));
        JSONObject p = new JSONObject().put("product_id", String.valueOf(pid + 1)).put("bn", "T" + gid).put("spec", "").put("price", pr)
                .put("store", Integer.parseInt(store)).put("commission", "0.00");
        // The goods gets an empty cat_id, so category filters never return it. mktprice equals
        // price, and it is tied to the caller's shop.
        t("goods").add(new JSONObject().put("goods_id", gid).put("name", name).put("cat_id", "").put("brief", r.p("brief") == null ? "" : r.p("brief"))
                .put("intro", r.p("intro") == null ? "" : r.p("intro")).put("unit", r.p("unit") == null ? "" : r.p("unit")).put("price", pr)
                .put("mktprice", pr).put("buy_count", 0).put("view_count", 0).put("marketable", 1).put("shop_id", shop.optString("shop_id"))
                .put("image", store((byte[]) f[2], (String) f[1])).put("products", new JSONArray().put(p)));
        return gid;
    }

    static Object favorites(Req r) throws Exception {
        JSONObject out = new JSONObject();
        // The page is taken from the favourites, newest first, before goods are looked up, so
        // favourites of deleted goods leave a page short.
        for (JSONObject f : page(newestFirst(where("favorites", "member_id", id(r.me())), "time"), r.num("n_page", 1))) {
            JSONObject g = goods(f.optString("goods_id"));
            if (g == null) continue;
            // The result is an object keyed by goods_id, not an array.
            out.put(g.optString("goods_id"), copy(g, "goods_id", "name", "price").put("goods_favorite_count", favCount(g.optString("goods_id"))).put("image_default_url", g.optString("image")));
        }
        return out;
    }

    // ------------------------------------------------------------ articles, promotions
    static Object articles(Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // node_id, when sent, keeps only that node's articles; they are shown newest first by
        // pubtime.
        for (JSONObject a : t("articles")) if (r.p("node_id") == null || r.p("node_id").equals(a.optString("node_id"))) rows.add(a);
        return arr(page(newestFirst(rows, "pubtime"), r.num("page_no", 1)), a -> copy(a, "article_id", "title", "pubtime", "image"));
    }

    static Object article(Req r) throws Exception {
        JSONObject a = must(find("articles", "article_id", r.req("article_id")), "文章不存在");
        return copy(a, "article_id", "title", "pubtime", "image", "url", "content");
    }

    static Object fenxiao() {
        // The article id comes from cfg. A missing article gives false, otherwise the content with
        // every <...> tag removed.
        JSONObject a = find("articles", "article_id", cfg.optString("fenxiao_article_id"));
        return a == null ? Boolean.FALSE : a.optString("content").replaceAll("<[^>]*>", "");
    }

    static Object timedSlots() throws Exception {
        Map<String, JSONObject> slots = new LinkedHashMap<>();
        List<JSONObject> rules = new ArrayList<>(t("timedbuy_rules"));
        // Sorting by start makes slots come out in start order, since the LinkedHashMap keeps
        // insertion order.
        rules.sort(Comparator.comparingLong(o -> o.optLong("from_time")));
        for (JSONObject ru : rules) {
            // Ended rules are dropped. Rules sharing the same window merge into one slot: rules 3
            // and 4 both running 8200 to 15400 give one slot with rule_ids "3,4", named after the
            // first.
            if (ru.optLong("to_time") <= now()) continue;
            String key = ru.optLong("from_time") + "-" + ru.optLong("to_time");
            JSONObject s = slots.get(key);
            // status is "on" once the window has started and "soon" before.
            if (s == null) slots.put(key, new JSONObject().put("name", ru.optString("name")).put("from_time", ru.optLong("from_time"))
                    .put("to_time", ru.optLong("to_time")).put("status", ru.optLong("from_time") <= now() ? "on" : "soon").put("rule_ids", ru.optString("rule_id")));
            else s.put("rule_ids", s.optString("rule_ids") + "," + ru.optString("rule_id"));
        }
        return new JSONObject().put("items", arr(new ArrayList<>(slots.values()), null));
    }

    static Object timedGoods(Req r) throws Exception {
        JSONArray items = new JSONArray();
        // Takes a comma list of rule ids such as a slot's rule_ids and skips unknown ones. The
        // rule's window itself is not checked here.
        for (String rid : r.req("rule_ids").split(",")) {
            JSONObject ru = find("timedbuy_rules", "rule_id", rid.trim());
            if (ru == null) continue;
            for (JSONObject x : listOf(ru.optJSONArray("goods"))) {
                JSONObject g = goods(x.optString("goods_id"));
                // price is the rule's promotional price, and old_price the goods' normal price.
                if (sell(g)) items.put(copy(g, "goods_id", "name", "buy_count").put("price", x.optString("price")).put("old_price", g.optString("price"))
                        .put("default_img_url", g.optString("image")).put("to_time", ru.optLong("to_time")));
            }
        }
        return new JSONObject().put("items", items);
    }

    static Object groupBuys(Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : t("groupbuys")) {
            JSONObject g = goods(b.optString("goods_id"));
            // Keeps only running group buys of goods on sale, with from_time at or before now and
            // to_time after it.
            if (!sell(g) || b.optLong("from_time") > now() || b.optLong("to_time") <= now()) continue;
            rows.add(copy(b, "gb_id", "goods_id", "price", "from_time", "to_time").put("name", g.optString("name")).put("old_price", g.optString("price"))
                    .put("discount", String.format(Locale.ROOT, "%.1f", d(b, "price") / d(g, "price") * 10)).put("buy_count", g.optInt("buy_count"))
                    .put("default_img_url", g.optString("image")));
        }
        // The buys that end soonest come first.
        sort(rows, "to_time asc", "to_time");
        return arr(page(rows, r.num("page_no", 1)), null);
    }

    // ------------------------------------------------------------ cart, orders
    static JSONObject cartOut(JSONObject me) throws Exception {
        JSONArray items = new JSONArray();
        double total = 0;
        int count = 0;
        // Cart rows whose product is gone are skipped. Totals use current product prices, and
        // count sums quantities, not rows.
        for (JSONObject c : where("carts", "member_id", id(me))) {
            JSONObject[] gp = product(c.optString("product_id"));
            if (gp == null) continue;
            int q = c.optInt("quantity");
            total += d(gp[1], "price") * q;
            count += q;
            items.put(copy(gp[1], "product_id", "spec", "price").put("goods_id", gp[0].optString("goods_id")).put("name", gp[0].optString("name"))
                    .put("quantity", q).put("amount", money(d(gp[1], "price") * q)).put("buy_code", c.optString("buy_code"))
                    .put("default_img_url", gp[0].optString("image")));
        }
        return new JSONObject().put("items", items).put("total_amount", money(total)).put("count", count);
    }

    /** quantity (1 if not given) of product_id into the member's cart, on the row of the same product and buy_code. */
    static Object cartAdd(Req r) throws Exception {
        JSONObject me = r.me();
        JSONObject[] gp = product(r.req("product_id"));
        if (gp == null || !sell(gp[0])) throw fail("not_found", "商品不存在或已下架");
        int q = r.num("quantity", 1);
        if (q < 1) throw fail("bad_param", "数量错误");
        String code = r.p("buy_code") == null ? "" : r.p("buy_code");
        JSONObject c = null;
        for (JSONObject x : where("carts", "member_id", id(me)))
            if (x.optString("product_id").equals(gp[1].optString("product_id")) && x.optString("buy_code").equals(code)) c = x;
        int have = c == null ? 0 : c.optInt("quantity");
        // The stock check covers the row's new total, so having 3 and adding 2 against a store of
        // 4 fails. Each row is checked alone, not the product's sum over rows.
        if (have + q > gp[1].optInt("store")) throw fail("insufficient", gp[0].optString("name") + " 库存不足");
        if (c == null) t("carts").add(c = new JSONObject().put("member_id", id(me)).put("product_id", gp[1].optString("product_id")).put("buy_code", code));
        c.put("quantity", have + q);
        return cartOut(me);
    }

    static double freight(JSONObject dt, double cost) {
        // Delivery is free when free_over is set and reached. With free_over 99 and money 10, a
        // cost of 120 pays 0 and a cost of 50 pays 10.
        return d(dt, "free_over") > 0 && cost >= d(dt, "free_over") ? 0 : d(dt, "money");
    }

    static Object shippings(Req r) throws Exception {
        JSONObject me = r.member();
        // A guest is priced as an empty cart.
        double cost = me == null ? 0 : d(cartOut(me), "total_amount");
        return arr(t("delivery_types"), dt -> copy(dt, "dt_id", "dt_name", "free_over").put("money", money(freight(dt, cost))));
    }

    static Object payApps(Req r) throws Exception {
        boolean order = find("delivery_types", "dt_id", r.p("shipping")) != null; // the balance pays orders, not recharges
        JSONArray a = new JSONArray();
        for (JSONObject p : t("payment_apps"))
            if (p.optInt("enabled") == 1 && (order || !p.optString("app_id").equals("deposit")))
                a.put(copy(p, "app_id", "app_name", "app_display_name", "icon_src"));
        // An empty result is an error, not an empty list.
        if (a.length() == 0) throw fail("not_found", "没有可用的支付方式");
        return a;
    }

    static JSONObject payApp(String appId) {
        JSONObject p = find("payment_apps", "app_id", appId);
        // Disabled and unknown apps are rejected alike.
        if (p == null || p.optInt("enabled") != 1) throw fail("not_found", "支付方式不可用");
        return p;
    }

    static String couponState(JSONObject c) {
        JSONObject k = find("coupon_kinds", "cpns_id", c.optString("cpns_id"));
        // used wins over everything. A coupon whose kind is missing or whose to_time has passed is
        // expired, and from_time is not looked at here.
        return c.optInt("used") == 1 ? "used" : k == null || k.optLong("to_time") < now() ? "expired" : "unused";
    }

    static Object orderCreate(Req r) throws Exception {
        JSONObject me = r.me();
        List<JSONObject> mine = where("addresses", "member_id", id(me));
        // Puts the default address (def_addr 1) first, so it is used when addr_id is absent.
        mine.sort(Comparator.comparingInt(a -> -a.optInt("def_addr")));
        JSONObject addr = r.p("addr_id") == null ? (mine.isEmpty() ? null : mine.get(0)) : find("addresses", "addr_id", r.p("addr_id"));
        // An explicit addr_id must belong to the caller.
        if (addr == null || !addr.optString("member_id").equals(id(me))) throw fail("not_found", "收货地址不存在");
        // Without shipping_id the first delivery type is used.
        JSONObject dt = must(r.p("shipping_id") == null ? t("delivery_types").get(0) : find("delivery_types", "dt_id", r.p("shipping_id")), "配送方式不存在");
        // Without pay_app_id the app "alipay" is used, and it must exist and be enabled.
        JSONObject app = payApp(r.p("pay_app_id") == null ? "alipay" : r.p("pay_app_id"));
        List<JSONObject> cart = where("carts", "member_id", id(me));
        if (cart.isEmpty()) throw fail("bad_param", "购物车为空");
        JSONArray items = new JSONArray();
        double cost = 0;
        String shopId = "";
        // Every cart row is validated before anything changes, so a failing row leaves cart, stock
        // and coupons untouched.
        for (JSONObject c : cart) {
            JSONObject[] gp = product(c.optString("product_id"));
            if (gp == null || !sell(gp[0])) throw fail("not_found", "商品已下架");
            if (c.optInt("quantity") > gp[1].optInt("store")) throw fail("insufficient", gp[0].optString("name") + " 库存不足");
            cost += d(gp[1], "price") * c.optInt("quantity");
            String spec = gp[1].optString("spec");
            items.put(new JSONObject().put("product_id", gp[1].optString("product_id")).put("goods_id", gp[0].optString("goods_id"))
                    .put("name", spec.isEmpty() ? gp[0].optString("name") : gp[0].optString("name") + " " + spec)
                    .put("price", gp[1].optString("price")).put("quantity", c.optInt("quantity")));
            // The order is credited to the shop of the first row whose buy_code belongs to an
            // album; later rows cannot change it.
            JSONObject sp = find("special_products", "buy_code", c.optString("buy_code"));
            JSONObject album = sp == null ? null : find("specials", "special_id", sp.optString("special_id"));
            if (shopId.isEmpty() && album != null) shopId = album.optString("shop_id");
        }
        JSONObject coupon = null;
        double pmt = 0;
        if (r.p("coupon_code") != null) {
            coupon = find("coupons", "coupon_code", r.p("coupon_code"));
            JSONObject k = coupon == null ? null : find("coupon_kinds", "cpns_id", coupon.optString("cpns_id"));
            // The coupon must belong to the caller, be unused and unexpired with its start
            // reached, and the item cost must meet min_amount.
            if (k == null || !coupon.optString("member_id").equals(id(me)) || !couponState(coupon).equals("unused") || k.optLong("from_time") > now()
                    || cost < d(k, "min_amount")) throw fail("bad_param", "优惠券不可用");
            // The discount never exceeds the item cost: a 30 coupon on a cost of 20 takes off 20.
            pmt = Math.min(cost, d(k, "discount"));
        }
        // For example, cost 120 with free_over 99 pays no freight, and a coupon of 20 leaves a
        // total of 100.
        double fr = freight(dt, cost), total = cost + fr - pmt;
        boolean deposit = app.optString("app_id").equals("deposit");
        // The 1e-9 margin keeps floating-point rounding from refusing a balance that equals the
        // total.
        if (deposit && d(me, "advance") < total - 1e-9) throw fail("insufficient", "余额不足");
        String oid = nextId("orders", "order_id");
        // ship_addr is re-parsed from text, so later edits to the address do not change the order.
        JSONObject o = new JSONObject().put("order_id", oid).put("member_id", id(me)).put("shop_id", shopId).put("online", 1).put("status", "active")
                .put("pay_status", 0).put("ship_status", 0).put("createtime", now()).put("addr_id", addr.optString("addr_id"))
                .put("ship_addr", new JSONObject(addr.toString())).put("shipping_id", dt.optString("dt_id")).put("pay_app_id", app.optString("app_id"))
                .put("cost_freight", money(fr)).put("pmt_order", money(pmt)).put("items", items).put("commented", new JSONArray())
                .put("tax_title", r.p("tax_title") == null ? "" : r.p("tax_title")).put("tax_content", r.p("tax_content") == null ? "" : r.p("tax_content"))
                .put("coupon_code", coupon == null ? "" : coupon.optString("coupon_code"));
        // sums derives cost_item and total_amount from the same items, freight and discount,
        // matching total.
        sums(o);
        t("orders").add(o);
        // Stock is reduced only after the order is stored. The product lookup cannot be null
        // because every row passed the checks above.
        for (JSONObject c : cart) {
            JSONObject p = product(c.optString("product_id"))[1];
            p.put("store", p.optInt("store") - c.optInt("quantity"));
        }
        t("carts").removeAll(cart);
        if (coupon != null) coupon.put("used", 1);
        // For a balance payment the money leaves at once and applyPaid marks the order paid. For
        // any other app the payment stays ready here.
        JSONObject pay = payment(me, "order", oid, total, app);
        if (deposit) {
            log(me, "订单支付 " + oid, 0, total);
            applyPaid(pay);
        }
        return new JSONObject().put("order_id", oid).put("payment_id", pay.optString("payment_id")).put("status", pay.optString("status"))
                .put("money", pay.optString("money")).put("total_amount", o.optString("total_amount")).put("pay_app_id", app.optString("app_id"));
    }

    /**
     * kind is "order" or "recharge", which tells applyPaid what to do; the status starts as
     * "ready".
     */
    static JSONObject payment(JSONObject me, String kind, String orderId, double money, JSONObject app) throws Exception {
        JSONObject p = new JSONObject().put("payment_id", nextId("payments", "payment_id")).put("member_id", id(me)).put("kind", kind)
                .put("order_id", orderId).put("money", money(money)).put("pay_app_id", app.optString("app_id")).put("status", "ready").put("time", now());
        t("payments").add(p);
        return p;
    }

    /** A payment becomes paid: recharge credits the balance, an order becomes paid. */
    static boolean applyPaid(JSONObject pay) {
        // Returns false for null or an already succeeded payment, so applying the same payment
        // twice has no further effect.
        if (pay == null || pay.optString("status").equals("succ")) return false;
        try {
            pay.put("status", "succ");
            JSONObject m = member(pay.optString("member_id"));
            // A recharge credits the member's balance through log. An order payment sets
            // pay_status 1 and adds each item's quantity to its goods' buy_count.
            if (pay.optString("kind").equals("recharge")) {
                log(m, "充值(" + find("payment_apps", "app_id", pay.optString("pay_app_id")).optString("app_name") + ")", d(pay, "money"), 0);
            } else {
                JSONObject o = find("orders", "order_id", pay.optString("order_id"));
                o.put("pay_status", 1);
                for (JSONObject it : listOf(o.optJSONArray("items"))) {
                    JSONObject g = goods(it.optString("goods_id"));
                    if (g != null) g.put("buy_count", g.optInt("buy_count") + it.optInt("quantity"));
                }
            }
            return true;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * pay_status 1, 2 and 3 all count as paid, while 0 does not.
     */
    static boolean paid(JSONObject o) { int p = o.optInt("pay_status"); return p >= 1 && p <= 3; }

    static JSONObject orderOut(JSONObject o, boolean detail) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject it : listOf(o.optJSONArray("items"))) {
            JSONObject g = goods(it.optString("goods_id"));
            // Each item is copied through its text, so adding the current goods image does not
            // touch the stored order.
            items.put(new JSONObject(it.toString()).put("default_img_url", g == null ? "" : g.optString("image")));
        }
        JSONObject out = copy(o, "order_id", "member_id", "shop_id", "status", "cost_item", "cost_freight", "pmt_order", "total_amount", "pay_status",
                "ship_status", "createtime").put("time", time(o.optLong("createtime"))).put("items", items);
        if (detail) {
            // The order's saved address is preferred; the live address row is the fallback.
            JSONObject a = o.optJSONObject("ship_addr") != null ? o.optJSONObject("ship_addr") : find("addresses", "addr_id", o.optString("addr_id"));
            JSONObject dt = find("delivery_types", "dt_id", o.optString("shipping_id")), app = find("payment_apps", "app_id", o.optString("pay_app_id"));
            out.put("consignee", a == null ? new JSONObject() : copy(a, "name", "mobile", "zip", "area", "addr"));
            out.put("shipping", dt == null ? "" : dt.optString("dt_name")).put("payment", app == null ? "" : app.optString("app_name"));
            for (String k : new String[] {"pay_app_id", "tax_title", "tax_content"}) out.put(k, o.optString(k));
            JSONObject pay = null;
            // The last payment row of the order wins.
            for (JSONObject p : where("payments", "order_id", o.optString("order_id"))) pay = p;
            out.put("payment_id", pay == null ? "" : pay.optString("payment_id"));
        }
        return out;
    }

    static String orderType(JSONObject o) {
        // Any status other than active is ended. An active order is paying until paid, then
        // shipping until ship_status leaves 0, then receiving.
        if (!o.optString("status").equals("active")) return "ended";
        if (!paid(o)) return "paying";
        return o.optInt("ship_status") == 0 ? "shipping" : "receiving";
    }

    static Object orders(Req r) throws Exception {
        String type = r.p("type");
        // Only the four listed types are accepted; no type lists every order.
        if (type != null && !Arrays.asList("paying", "shipping", "receiving", "ended").contains(type)) throw fail("bad_param", "订单类型错误");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : newestFirst(where("orders", "member_id", id(r.me())), "createtime")) if (type == null || type.equals(orderType(o))) rows.add(o);
        return arr(page(rows, r.num("n_page", 1)), o -> orderOut(o, false));
    }

    static Object orderDetail(Req r) throws Exception {
        JSONObject me = r.me(), o = find("orders", "order_id", r.req("order_id"));
        JSONObject shop = o == null ? null : find("shops", "shop_id", o.optString("shop_id"));
        // The buyer and the owner of the order's shop may see it. Anyone else gets the same
        // not_found as a missing order.
        if (o == null || !o.optString("member_id").equals(id(me)) && (shop == null || !shop.optString("member_id").equals(id(me))))
            throw fail("not_found", "订单不存在");
        return orderOut(o, true);
    }

    static Object noComment(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : newestFirst(where("orders", "member_id", id(r.me())), "createtime")) {
            // Only orders with status finish can be commented.
            if (!o.optString("status").equals("finish")) continue;
            Set<String> done = new HashSet<>();
            for (JSONObject it : listOf(o.optJSONArray("items"))) {
                String gid = it.optString("goods_id");
                // Each goods appears once per order and is skipped once commented. The commented
                // check searches the array's text for the quoted id.
                if (o.optJSONArray("commented").toString().contains("\"" + gid + "\"") || !done.add(gid)) continue;
                JSONObject g = goods(gid);
                a.put(new JSONObject().put("order_id", o.optString("order_id")).put("goods_id", gid).put("product_id", it.optString("product_id"))
                        .put("name", it.optString("name")).put("default_img_url", g == null ? "" : g.optString("image")));
            }
        }
        return a;
    }

    static Object addComment(Req r) throws Exception {
        JSONObject me = r.me(), o = find("orders", "order_id", r.req("order_id"));
        String gid = r.req("goods_id");
        if (o == null || !o.optString("member_id").equals(id(me))) throw fail("not_found", "订单不存在");
        if (!o.optString("status").equals("finish")) throw fail("bad_param", "订单未完成，不能评价");
        boolean in = false;
        // Scans every item, so a goods listed more than once still counts.
        for (JSONObject it : listOf(o.optJSONArray("items"))) in |= it.optString("goods_id").equals(gid);
        if (!in) throw fail("not_found", "订单中没有该商品");
        JSONArray done = o.getJSONArray("commented");
        if (done.toString().contains("\"" + gid + "\"")) throw fail("exists", "已经评价过了");
        // Both points default to 5 and must lie between 1 and 5.
        int gp = r.num("goods_point", 5), sp = r.num("service_point", 5);
        if (gp < 1 || gp > 5 || sp < 1 || sp > 5) throw fail("bad_param", "评分应为1到5");
        // Marking the goods commented stops a second comment on the same order.
        done.put(gid);
        t("comments").add(new JSONObject().put("order_id", o.optString("order_id")).put("goods_id", gid).put("member_id", id(me))
                .put("goods_point", gp).put("service_point", sp).put("comment", r.p("comment") == null ? "" : r.p("comment")).put("time", now()));
        return ok();
    }

    static Object addresses(Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>(where("addresses", "member_id", id(r.me())));
        rows.sort(Comparator.comparingInt(a -> -a.optInt("def_addr")));
        // Rows are copied so callers never hold the table's own objects; the default address comes
        // first.
        return arr(rows, a -> new JSONObject(a.toString()));
    }

    static Object addAddress(Req r) throws Exception {
        JSONObject me = r.me();
        String[] f = {"name", "mobile", "zip", "area", "addr"};
        // Each of the five fields is required.
        for (String k : f) r.req(k);
        // The phone allows 7 to 20 digits or hyphens, and the zip must be exactly 6 digits.
        if (!r.p("mobile").matches("[0-9-]{7,20}")) throw fail("bad_param", "电话号码格式错误");
        if (!r.p("zip").matches("\\d{6}")) throw fail("bad_param", "邮编应为6位数字");
        List<JSONObject> mine = where("addresses", "member_id", id(me));
        JSONObject a;
        if (r.p("addr_id") != null) {
            a = find("addresses", "addr_id", r.p("addr_id"));
            if (a == null || !mine.contains(a)) throw fail("not_found", "地址不存在");
        } else {
            // A member's first address becomes the default automatically.
            a = new JSONObject().put("addr_id", nextId("addresses", "addr_id")).put("member_id", id(me)).put("def_addr", mine.isEmpty() ? 1 : 0);
            t("addresses").add(a);
        }
        for (String k : f) a.put(k, r.p(k));
        // mine was read before a new row was added, so all older addresses are reset and only this
        // one keeps def_addr 1.
        if ("1".equals(r.p("def_addr"))) { for (JSONObject x : mine) x.put("def_addr", 0); a.put("def_addr", 1); }
        return new JSONObject(a.toString());
    }

    static JSONObject couponOut(JSONObject c) throws Exception {
        JSONObject k = find("coupon_kinds", "cpns_id", c.optString("cpns_id"));
        String st = couponState(c);
        // valid_period joins the kind's start and end dates. state_code holds the internal state
        // and state the shown text.
        return copy(k, "name", "discount", "min_amount").put("coupon_code", c.optString("coupon_code")).put("valid_period", date(k.optLong("from_time")) + " ~ " + date(k.optLong("to_time")))
                .put("state_code", st).put("state", st.equals("used") ? "已使用" : st.equals("expired") ? "已过期" : "未使用");
    }

    static Object coupons(Req r) throws Exception {
        // type defaults to unused; any value other than used, expired or unused matches nothing
        // and gives an empty list.
        String type = r.p("type") == null ? "unused" : r.p("type");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : where("coupons", "member_id", id(r.me()))) if (couponState(c).equals(type)) rows.add(c);
        return arr(rows, Api::couponOut);
    }

    static Object addCoupon(Req r) throws Exception {
        JSONObject me = r.me(), c = must(find("coupons", "coupon_code", r.req("coupon_code")), "优惠券不存在");
        // Only unclaimed coupons, those with an empty member_id, can be taken, with a different
        // message when the caller already holds it.
        if (!c.optString("member_id").isEmpty()) throw fail("exists", c.optString("member_id").equals(id(me)) ? "您已领取该优惠券" : "该优惠券已被领取");
        if (couponState(c).equals("expired")) throw fail("bad_param", "优惠券已过期");
        c.put("member_id", id(me));
        return couponOut(c);
    }

    // ------------------------------------------------------------ money
    static Object recharge(Req r) throws Exception {
        JSONObject me = r.meChecked();
        // payment_cur_money stands in for money by being written into the request's parameters
        // before amount reads them.
        if (r.p("money") == null && r.p("payment_cur_money") != null) r.params.put("money", r.p("payment_cur_money"));
        double money = amount(r, "money");
        // The app comes from pay_app_id, or else from the required payment_pay_app_id.
        JSONObject app = payApp(r.p("pay_app_id") != null ? r.p("pay_app_id") : r.req("payment_pay_app_id"));
        if (app.optString("app_id").equals("deposit")) throw fail("bad_param", "不能用余额充值");
        // Only a ready payment is created; the balance is credited when applyPaid runs on it.
        JSONObject p = payment(me, "recharge", "", money, app);
        return new JSONObject().put("payment_id", p.optString("payment_id")).put("status", p.optString("status")).put("money", p.optString("money"))
                .put("pay_app_id", app.optString("app_id")).put("app_name", app.optString("app_name"));
    }

    static Object toBuygoods(Req r) throws Exception {
        JSONObject me = r.meChecked();
        double money = amount(r, "money");
        // The amount must not exceed the balance, within the 1e-9 rounding margin.
        if (money > d(me, "advance") + 1e-9) throw fail("insufficient", "余额不足");
        // Moves money out of the advance balance, logged as an outflow, into buygoods.
        log(me, "转入购物宝", 0, money);
        me.put("buygoods", money(d(me, "buygoods") + money));
        return new JSONObject().put("advance", me.optString("advance")).put("buygoods", me.optString("buygoods"));
    }

    static Object paymentDetail(Req r) throws Exception {
        String dir = r.p("pay_status");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject l : newestFirst(where("advance_log", "member_id", id(r.me())), "mtime"))
            if (dir == null || dir.equals("+") && d(l, "import_money") > 0 || dir.equals("-") && d(l, "explode_money") > 0) rows.add(l);
        return arr(rows, l -> copy(l, "mtime", "paymethod", "import_money", "explode_money", "member_advance"));
    }

    static Object checkout(Req r) throws Exception {
        JSONObject me = r.me();
        double money = amount(r, "money");
        // The amount is validated before the card is looked up; the card must be the caller's.
        JSONObject card = find("bank_cards", "member_bank_id", r.req("member_bank_id"));
        if (card == null || !card.optString("member_id").equals(id(me))) throw fail("not_found", "银行卡不存在");
        String account = card.optString("bank_name") + " " + card.optString("bank_num");
        if (money > d(me, "advance") + 1e-9) throw fail("insufficient", "余额不足");
        // The balance drops at once and the withdrawal is recorded as ready.
        log(me, "提现到银行卡 " + account, 0, money);
        String id = nextId("withdrawals", "withdraw_id");
        t("withdrawals").add(new JSONObject().put("withdraw_id", id).put("member_id", id(me)).put("money", money(money))
                .put("bank_account", account).put("status", "ready").put("time", now()));
        return new JSONObject().put("withdraw_id", id).put("advance", me.optString("advance"));
    }

    static Object bankCards(Req r) throws Exception {
        return arr(where("bank_cards", "member_id", id(r.me())), c -> new JSONObject(c.toString()));
    }

    /**
     * Luhn check: digits are read from the right and every second one is doubled, with 9 taken off
     * any result over 9. The total must be a multiple of 10, so "18" gives 8 + 2 = 10 and passes.
     */
    static boolean luhn(String n) {
        int s = 0;
        for (int i = 0; i < n.length(); i++) {
            int dgt = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1 && (dgt *= 2) > 9) dgt -= 9;
            s += dgt;
        }
        return s % 10 == 0;
    }

    static Object addBankCard(Req r) throws Exception {
        JSONObject me = r.me();
        // Spaces are removed before checking, so grouped card numbers are accepted.
        String num = r.req("bank_num").replace(" ", ""), name = r.req("bank_name"), real = r.req("real_name");
        String type = r.p("bank_type") == null ? "储蓄卡" : r.p("bank_type");
        // Accepts 12 to 19 digits that pass the Luhn check.
        if (!num.matches("\\d{12,19}") || !luhn(num)) throw fail("bad_param", "银行卡号无效");
        List<JSONObject> mine = where("bank_cards", "member_id", id(me));
        JSONObject c = null;
        if (r.p("member_bank_id") != null) {
            c = find("bank_cards", "member_bank_id", r.p("member_bank_id"));
            if (c == null || !mine.contains(c)) throw fail("not_found", "银行卡不存在");
        }
        // The same number may not appear on two of the caller's cards; the card being edited is
        // excluded from this check.
        for (JSONObject x : mine) if (x != c && x.optString("bank_num").equals(num)) throw fail("exists", "该银行卡已添加");
        // Without member_bank_id a new card row is created; otherwise the caller's existing one is
        // overwritten.
        if (c == null) t("bank_cards").add(c = new JSONObject().put("member_bank_id", nextId("bank_cards", "member_bank_id")).put("member_id", id(me)));
        c.put("bank_num", num).put("bank_name", name).put("bank_type", type).put("real_name", real);
        return new JSONObject(c.toString());
    }

    static Object deleteBankCard(Req r) {
        JSONObject me = r.me(), c = find("bank_cards", "member_bank_id", r.req("member_bank_id"));
        if (c == null || !c.optString("member_id").equals(id(me))) throw fail("not_found", "银行卡不存在");
        t("bank_cards").remove(c);
        return ok();
    }

    // ------------------------------------------------------------ distribution, trade lists
    static List<JSONObject> downline(Collection<String> uplines) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject m : t("members")) if (uplines.contains(m.optString("agency_id")) && shopOf(id(m)) != null) l.add(m);
        return l;
    }

    static Object distributors(Req r, int level) throws Exception {
        List<JSONObject> ms = downline(Collections.singleton(id(r.me())));
        if (level == 2) {
            List<String> ids = new ArrayList<>();
            for (JSONObject m : ms) ids.add(id(m));
            ms = downline(ids);
        }
        // The rate comes from cfg agency_rate1 or agency_rate2, default 0.
        double rate = cfg.optDouble("agency_rate" + level, 0);
        List<JSONObject> rows = map(ms, m -> {
            // The shop lookup cannot be null because downline keeps only shop owners.
            JSONObject shop = shopOf(id(m));
            int n = 0;
            double total = 0;
            for (JSONObject o : where("orders", "shop_id", shop.optString("shop_id"))) if (paid(o)) { n++; total += d(o, "total_amount"); }
            // gongxian is the paid total times the rate, so 200 at 0.05 gives 10; unpaid orders
            // count in neither.
            return new JSONObject().put("member_id", id(m)).put("show_name", showName(m)).put("shop_name", shop.optString("shop_name"))
                    .put("order_num", n).put("sale_total", money(total)).put("gongxian", money(total * rate));
        });
        sort(rows, r.p("orderby"), "order_num", "sale_total", "gongxian");
        // The row count before paging goes out in r.extra, not in the returned array.
        r.extra = new JSONObject().put("total_results", rows.size());
        return arr(page(rows, r.num("page_no", 1)), null);
    }

    static Object customers(Req r) throws Exception {
        JSONObject shop = shopOf(id(r.me()));
        Map<String, double[]> by = new LinkedHashMap<>();
        // Groups the caller's shop orders by buyer in first-seen order. o_num counts every order,
        // but the money totals count only paid ones.
        for (JSONObject o : shop == null ? new ArrayList<JSONObject>() : where("orders", "shop_id", shop.optString("shop_id"))) {
            double[] v = by.computeIfAbsent(o.optString("member_id"), k -> new double[3]);
            v[0]++;
            if (paid(o)) { v[1] += d(o, "total_amount"); v[2] += d(o, "gongxian"); }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> e : by.entrySet())
            rows.add(new JSONObject().put("member_id", e.getKey()).put("show_name", buyerName(e.getKey())).put("o_num", (int) e.getValue()[0])
                    .put("p_total", money(e.getValue()[1])).put("g_total", money(e.getValue()[2])));
        sort(rows, r.p("orderby"), "o_num", "p_total", "g_total");
        r.extra = new JSONObject().put("total_results", rows.size());
        return arr(page(rows, r.num("page_no", 1)), null);
    }

    static Object sales(Req r, int online) throws Exception {
        JSONObject shop = shopOf(id(r.me()));
        List<JSONObject> rows = new ArrayList<>();
        // orderCreate always sets online 1, so offline sales come only from seed data.
        if (shop != null) for (JSONObject o : newestFirst(where("orders", "shop_id", shop.optString("shop_id")), "createtime"))
            if (paid(o) && o.optInt("online") == online) rows.add(o);
        r.extra = new JSONObject().put("total_results", rows.size());
        return arr(page(rows, r.num("page_no", 1)), o -> copy(o, "order_id", "gongxian", "total_amount").put("show_name", buyerName(o.optString("member_id")))
                .put("time", time(o.optLong("createtime"))));
    }

    static Object purchases(Req r) throws Exception {
        // All of the caller's own orders are listed, paid or not, newest first.
        List<JSONObject> rows = newestFirst(where("orders", "member_id", id(r.me())), "createtime");
        r.extra = new JSONObject().put("total_results", rows.size());
        return arr(page(rows, r.num("page_no", 1)),
                o -> copy(o, "order_id", "cost_item", "total_amount", "pay_status", "ship_status").put("time", time(o.optLong("createtime"))));
    }

    static Object inventory(Req r) throws Exception {
        // Returns every inventory row of the caller, unpaged.
        return arr(where("inventory", "member_id", id(r.me())), i -> copy(i, "bn", "name", "store"));
    }

    // ------------------------------------------------------------ misc
    static Object feedback(Req r) throws Exception {
        String comment = r.req("comment"), subject = r.req("subject");
        JSONObject m = r.member();
        // Guests may send feedback; their rows carry an empty member_id.
        t("feedback").add(new JSONObject().put("member_id", m == null ? "" : id(m)).put("subject", subject).put("comment", comment).put("time", now()));
        return ok();
    }

    static Object hotline() {
        String tel = cfg.optString("hotline");
        // An empty hotline in cfg gives not_found.
        if (tel.isEmpty()) throw fail("not_found", "暂无客服电话");
        return tel;
    }
}
