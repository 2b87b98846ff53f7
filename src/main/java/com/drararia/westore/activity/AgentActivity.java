/*
 * Hosts many screens in one activity. A caller builds an Intent with intentForFragment, which
 * carries an int screen code under EXTRA_FRAGMENT. onCreate then maps that code through one switch
 * to a new DoFragment instance. The chosen fragment receives the intent's full extras bundle as
 * its arguments and is handed to setMainFragment from DoActivity. A code with no matching case,
 * including the -1 used when the extra is absent, finishes the activity without attaching
 * anything. Sender and switch share codes only through the constants declared here, so both sides
 * must use the same constant for a screen to open.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.drararia.westore.DoActivity;
import com.drararia.westore.DoFragment;
import com.drararia.westore.activity.account.AccountCheckoutFragment;
import com.drararia.westore.activity.account.AccountDetailsFragment;
import com.drararia.westore.activity.account.AccountEarningFragment;
import com.drararia.westore.activity.account.AccountLoginFragment;
import com.drararia.westore.activity.account.AccountNameFragment;
import com.drararia.westore.activity.account.AccountOrdersFragment;
import com.drararia.westore.activity.account.AccountRegistFragment;
import com.drararia.westore.activity.account.AccountResetPasswdFragment;
import com.drararia.westore.activity.account.AddGoodsListFragment;
import com.drararia.westore.activity.account.AddThirdGoodsFragment;
import com.drararia.westore.activity.account.ArticlFragment;
import com.drararia.westore.activity.account.BalanceToTheFragment;
import com.drararia.westore.activity.account.BinDingFragment;
import com.drararia.westore.activity.account.CustomerFragment;
import com.drararia.westore.activity.account.DetailsFragment;
import com.drararia.westore.activity.account.DistributorFragment;
import com.drararia.westore.activity.account.FenXiaoFragment;
import com.drararia.westore.activity.account.ForgetPasswordFragment;
import com.drararia.westore.activity.account.IPurchaseFragment;
import com.drararia.westore.activity.account.InvntoryFragment;
import com.drararia.westore.activity.account.InvoiceEditorFragment;
import com.drararia.westore.activity.account.MyAddresPickerFragment;
import com.drararia.westore.activity.account.MyAddressBookEditorFragment;
import com.drararia.westore.activity.account.MyAddressBookFragment;
import com.drararia.westore.activity.account.OfflineeDetailsFragment;
import com.drararia.westore.activity.account.OrderDetailFragment;
import com.drararia.westore.activity.account.OrderRatingFragment;
import com.drararia.westore.activity.account.PersonalSettingFragment;
import com.drararia.westore.activity.account.PurchaseFragment;
import com.drararia.westore.activity.account.ReChargeListFragment;
import com.drararia.westore.activity.account.RealNameAuthFragment;
import com.drararia.westore.activity.account.RechargeFragment;
import com.drararia.westore.activity.account.RetailTraderFragment;
import com.drararia.westore.activity.account.SalesFragment;
import com.drararia.westore.activity.account.SettingFragment;
import com.drararia.westore.activity.account.ShopIntroFragment;
import com.drararia.westore.activity.account.ShopNameFragment;
import com.drararia.westore.activity.account.ShopPhotoFragment;
import com.drararia.westore.activity.account.ShopSettingFragment;
import com.drararia.westore.activity.account.ShopSignsFragment;
import com.drararia.westore.activity.account.ShoppingWXFragment;
import com.drararia.westore.activity.account.TreaSureFragment;
import com.drararia.westore.activity.account.XinGeFragment;
import com.drararia.westore.activity.account.YuEBaoFragment;
import com.drararia.westore.store.AlbumGoodsListFragment;
import com.drararia.westore.store.HotStoreFragment;
import com.drararia.westore.store.OpenStoreFragment;
import com.drararia.westore.store.ShopPageFragment;

/**
 * Single entry activity whose only per-launch input is the screen code read from its starting
 * intent. It declares no instance fields, only the shared code constants below.
 */
public class AgentActivity extends DoActivity {

	/**
	 * Intent extra key for the int screen code. onCreate reads it with a default of -1, and no
	 * case in the switch matches -1.
	 */
	public static final String EXTRA_FRAGMENT = "extra_fragment";

	/**
	 * 0x99 is 153 in decimal, so this code sits below the 0x100 (256) block where the remaining
	 * codes start.
	 */
	public static final int FRAGMENT_MAIN = 0x99;

	/**
	 * Every value used as a case label in onCreate must stay distinct from the others, because
	 * Java rejects a switch with two equal constant labels; a new screen needs a fresh value plus
	 * a matching case.
	 */
	public static final int FRAGMENT_CATEGORY = 0x100;
	/**
	 * No case in onCreate handles this code, so an intent carrying it reaches the default branch
	 * and the activity finishes.
	 */
	public static final int FRAGMENT_SCANNER = 0x101;
	public static final int FRAGMENT_GOODS_LIST = 0x102;
	public static final int FRAGMENT_GOODS_DETAIL = 0x103;
	public static final int FRAGMENT_GOODS_SEARCH = 0x104;
	public static final int FRAGMENT_ACCOUNT_CENTER = 0x105;
	public static final int FRAGMENT_ACCOUNT_LOGIN = 0x106;
	public static final int FRAGMENT_ACCOUNT_REGIST = 0x107;
	public static final int FRAGMENT_SHOPPING_CAR = 0x108;
	public static final int FRAGMENT_ADDRESS_BOOK = 0x109;
	/**
	 * The literals are hexadecimal even where the digits look decimal, so source order does not
	 * mean adjacent values: 0x109 is 265 but 0x110 is 272, and 0x10A through 0x10F are taken by no
	 * constant here.
	 */
	public static final int FRAGMENT_ADDRESS_BOOK_EDITOR = 0x110;
	public static final int FRAGMENT_INVOICE_EDITOR = 0x111;
	public static final int FRAGMENT_TICKET_LIST = 0x112;
	public static final int FRAGMENT_TICKET_ADD = 0x113;
	public static final int FRAGMENT_ACCOUNT_SETTING = 0x114;
	public static final int FRAGMENT_ACCOUNT_RESET_PASSWD = 0x115;
	/**
	 * Dispatches to the same AccountNameFragment as FRAGMENT_USER_NICKNAME, so two different codes
	 * open one screen class.
	 */
	public static final int FRAGMENT_ACCOUNT_RESET_PROFILE = 0x116;
	public static final int FRAGMENT_ACCOUNT_ORDERS = 0x117;
	public static final int FRAGMENT_MY_ADDRESS_PICKER = 0x118;
	public static final int FRAGMENT_OPEN_STORE = 0x119;
	public static final int FRAGMENT_CLEAR_CACHE = 0x122;
	public static final int FRAGMENT_ABOUT_US = 0x123;
	public static final int FRAGMENT_FEEDBACK = 0x124;
	public static final int FRAGMENT_ORDER_DETAIL = 0x125;
	public static final int FRAGMENT_MY_STORE = 0x126;
	public static final int FRAGMENT_ALBUM_GOODS = 0x127;
	public static final int FRAGMENT_SHOP_LIST = 0x128;
	public static final int FRAGMENT_ACCOUNT_EARNING = 0x129;
	/**
	 * Declared after 0x129 but valued 0x120, which falls between FRAGMENT_OPEN_STORE (0x119) and
	 * FRAGMENT_PICK_EXPRESS (0x121); declaration order has no effect on dispatch.
	 */
	public static final int FRAGMENT_SUBMIT_SHOPPING_CAR = 0x120;
	public static final int FRAGMENT_PICK_EXPRESS = 0x121;
	public static final int FRAGMENT_ACCOUNT_CHECKOUT = 0x130;
	public static final int FRAGMENT_SECOND_KILL = 0x131;
	public static final int FRAGMENT_GROUP_BUY = 0x132;
	public static final int FRAGMENT_ARTICLE_READER = 0x133;
	public static final int FRAGMENT_FORGET_PASSWORD = 0x134;
	public static final int FRAGMENT_ORDER_RATING = 0x135;
	/**
	 * Codes without the FRAGMENT_ prefix go through the same switch; the prefix carries no meaning
	 * for how a code is handled.
	 */
	public static final int INVITATION_FRIEND = 0x136;
	public static final int TWO_CODE_REGISTER = 0x137;
	public static final int SHARING_SHOP = 0x138;
	public static final int SHARE_COMMODITY = 0x139;
	public static final int SHARING_ACTIVITIES = 0x140;
	public static final int FRAGMENT_BUSINEE = 0x141;
	public static final int FRAGMENT_MONEY_BALANCE = 0x142;//商家现金
	public static final int FRAGMENT_MONEY_BACK_CARD = 0x143;//银行卡

	// 我的分销
	public static final int FRAGMENT_ME_DISTRITBUTOR = 0x144;// 分销商
	public static final int FRAGMENT_ME_RETAIL_TRADER = 0x145;// 零售商
	public static final int FRAGMENT_ME_CUSTOMER = 0x146;// 客户
	public static final int FRAGMENT_ME_PURCHASE = 0x147;// 采购
	public static final int FRAGMENT_ME_SALES = 0x148;// 销售
	public static final int FRAGMENT_ME_INVNTROY = 0x149;// 库存

	// 用户页面

	public static final int FRAGMENT_USER_PHOTO = 0x151;// 用户头像替换
	public static final int FRAGMENT_USER_NICKNAME = 0x152;
	/**
	 * 0x150 is declared after 0x151 here; only the numeric value matters to the switch, not where
	 * the constant appears.
	 */
	public static final int FRAGMENT_WEALTH = 0x150;// 我的财富
	public static final int FRAGMENT_USER_DETAILS = 0x153;// 用户详情
	public static final int FRAGMENT_USER_IDEA = 0x157;
	public static final int FRAGMENT_PERSONAL_SETTING = 0x158;
	public static final int FRAGMENT_BALANCE_MONEY = 0x159;
	public static final int FRAGMENT_USER_PASSWORD = 0x154;
	public static final int FRAGMENT_USER_POLICY = 0x155;
	public static final int FRAGMENT_USER_SHARING = 0x156;
	public static final int FRAGMENT_BALANCE_RECHARGE = 0x160;// 余额二次充值
	public static final int FRAGMENT_NEW_BACK_CARD = 0x162;

	public static final int FRAGMENT_MY_BACK_CARD = 0x163;//我的银行卡
	public static final int FRAGMENT_REALLY_NAME = 0x164;//实名认证
	public static final int FRAGMENT_BIN_DING_PHONE = 0x165;//绑定手机
	public static final int FRAGMENT_COUSTOMER_HOT = 0x166;// 客服
	public static final int FRAGMENT_VERSION_UP = 0x167;// 检查更新
	public static final int FRAGMENT_YU_EBAO = 0x168;   //余额宝
	public static final int I_PURCHASE=0x169;
	public static final int OFF_LINE_DETAILS=0x170;


	// 文章阅读
	public static final int ARTICLE_DETAILS = 0x171;
  //商家信息

	public static final int FRAGMENT_SHOP_SIGNS = 0x172;//品牌标志
	public static final int FRAGMENT_SHOP_PHOTO = 0x173;
	public static final int FRAGMENT_SHOP_NAME = 0x174;//商家名称
	public static final int FRAGMENT_MICRO_SIGNAL = 0x175;//我的小程序
	public static final int FRAGMENT_SHOP_INTRO = 0x176;//店铺简介
	public static final int FRAGMENT_SHOP_SETTING = 0x177;//店铺设置
	/**
	 * By value this sits between FRAGMENT_BALANCE_RECHARGE (0x160) and FRAGMENT_NEW_BACK_CARD
	 * (0x162), although it is declared among the shop codes.
	 */
	public static final int FRAGMENT_BALANCE_TX = 0x161;   //余额提现
	public static final int FRAGMENT_BALANCE_IDEA = 0x178;//余额账户充值
	public static final int FRAGMENT_TREASURE_LIST = 0x179;//聚宝盆
	public static final int FRAGMENT_THE_TO_BALANCE = 0x180;
	public static final int ADD_GOOD_LIST_FRRAGMENT = 0x181;//添加商品
	public static final int ADD_THIRD_GOODS_FRAGMENT = 0x182;  //添加三方商家商品
	/**
	 * Highest code in this class, 0x183 or 387 in decimal; any code added after it must not reuse
	 * a value already taken above.
	 */
	public static final int XIN_GE_FRAGMENT = 0x183;


	/**
	 * Builds and attaches the screen named by the intent's EXTRA_FRAGMENT code. For example,
	 * intentForFragment(ctx, FRAGMENT_CATEGORY) stores 0x100. The switch then creates a
	 * CategoryFragment, which receives the intent's extras as arguments before setMainFragment
	 * shows it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is added to the window. It therefore
		// comes ahead of super.onCreate and any view setup the base class performs there.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DoFragment fragment = null;

		// This is null when the intent has no extras. In that case getIntExtra below also yields
		// -1, the default branch runs, and this bundle is never used.
		Bundle bundle = getIntent().getExtras();

		// -1 is returned when the extra is missing or not stored as an int.
		int fgmt = getIntent().getIntExtra(EXTRA_FRAGMENT, -1);
		// Every case only constructs a fragment and breaks. The one exception is
		// FRAGMENT_ORDER_RATING, which also changes the window's soft-input mode first.
		switch (fgmt) {
			case FRAGMENT_MAIN:
				fragment = new MainOlderFragment();
				break;
			case FRAGMENT_CATEGORY:
				fragment = new CategoryFragment();
				break;
			case FRAGMENT_GOODS_LIST:
				fragment = new GoodsListFragment();
				break;
			case FRAGMENT_GOODS_DETAIL:
				fragment = new GoodsDetailFragment();
				break;
			case FRAGMENT_GOODS_SEARCH:
				fragment = new SearchFragment();
				break;
			case FRAGMENT_ACCOUNT_CENTER:
				fragment = new com.drararia.westore.activity.account.AccountHomeFragment();
				break;
			case FRAGMENT_ACCOUNT_LOGIN:
				fragment = new AccountLoginFragment();
				break;
			case FRAGMENT_ACCOUNT_REGIST:
				fragment = new AccountRegistFragment();
				break;
			case FRAGMENT_SHOPPING_CAR:
				fragment = new ShoppingCarFragment();
				break;
			case FRAGMENT_ADDRESS_BOOK:
				fragment = new MyAddressBookFragment();
				break;
			case FRAGMENT_ADDRESS_BOOK_EDITOR:
				fragment = new MyAddressBookEditorFragment();
				break;
			case FRAGMENT_INVOICE_EDITOR:
				fragment = new InvoiceEditorFragment();
				break;
			case FRAGMENT_TICKET_LIST:
				fragment = new TickertFragment();
				break;
			case FRAGMENT_TICKET_ADD:
				fragment = new TicketAddFragment();
				break;
			case FRAGMENT_ACCOUNT_SETTING:
				fragment = new SettingFragment();
				break;
			case FRAGMENT_ACCOUNT_RESET_PASSWD:
				fragment = new AccountResetPasswdFragment();
				break;
			case FRAGMENT_ACCOUNT_RESET_PROFILE:
				fragment = new AccountNameFragment();
				break;
			case FRAGMENT_ACCOUNT_ORDERS:
				fragment = new AccountOrdersFragment();
				break;
			case FRAGMENT_MY_ADDRESS_PICKER:
				fragment = new MyAddresPickerFragment();
				break;
			case FRAGMENT_OPEN_STORE:
				fragment = new OpenStoreFragment();
				break;

			case FRAGMENT_ABOUT_US:
				fragment = new AboutFragment();
				break;
			case FRAGMENT_FEEDBACK:
				fragment = new FeedbackFragment();
				break;
			case FRAGMENT_ORDER_DETAIL:
				fragment = new OrderDetailFragment();
				break;
			case FRAGMENT_MY_STORE:
				fragment = new ShopPageFragment();
				break;
			case FRAGMENT_ALBUM_GOODS:
				fragment = new AlbumGoodsListFragment();
				break;
			case FRAGMENT_SHOP_LIST:
				fragment = new HotStoreFragment();
				break;
			case FRAGMENT_ACCOUNT_EARNING:
				fragment = new AccountEarningFragment();
				break;
			case FRAGMENT_SUBMIT_SHOPPING_CAR:
				fragment = new ConfirmOrderFragment();
				break;
			case FRAGMENT_PICK_EXPRESS:
				fragment = new ExpressPickerFragment();
				break;
			case FRAGMENT_ACCOUNT_CHECKOUT:
				fragment = new AccountCheckoutFragment();
				break;
			case FRAGMENT_SECOND_KILL:
				fragment = new SecondKillFragment();
				break;
			case FRAGMENT_GROUP_BUY:
				fragment = new GroupBuyFragment();
				break;
			case FRAGMENT_ARTICLE_READER:
				fragment = new ArticleReaderFragment();
				break;
			case FRAGMENT_FORGET_PASSWORD:
				fragment = new ForgetPasswordFragment();
				break;
			case FRAGMENT_ORDER_RATING:
				// Keeps the window from resizing or panning when the soft keyboard opens on the
				// rating screen. It is set before the fragment is created and stays in effect for
				// this activity instance.
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				fragment = new OrderRatingFragment();
				break;
			case INVITATION_FRIEND:
				fragment = new InvitationFragment();
				break;
			case TWO_CODE_REGISTER:
				fragment = new TwoCodeFragment();
				break;
			case SHARING_ACTIVITIES:
				fragment = new SharingActivitesFragment();
				break;
			case FRAGMENT_BUSINEE:
				fragment = new BusinessFragment();
				break;
			case FRAGMENT_MONEY_BALANCE:
				fragment = new BalanceFragment();
				break;

			// 我的分销
			case FRAGMENT_ME_DISTRITBUTOR:
				fragment = new DistributorFragment();
				break;
			case FRAGMENT_ME_RETAIL_TRADER:
				fragment = new RetailTraderFragment();
				break;
			case FRAGMENT_ME_CUSTOMER:
				fragment = new CustomerFragment();
				break;
			case FRAGMENT_ME_PURCHASE:
				fragment = new PurchaseFragment();
				break;
			case FRAGMENT_ME_SALES:
				fragment = new SalesFragment();
				break;
			case FRAGMENT_ME_INVNTROY:
				fragment = new InvntoryFragment();
				break;
			case FRAGMENT_BALANCE_RECHARGE:// 余额二次充值
				fragment = new RechargeFragment();
				break;
			case FRAGMENT_WEALTH:// 我的财富
				fragment = new WealthFragment();
				break;
			case FRAGMENT_USER_NICKNAME:// 修改用户昵称
				fragment = new AccountNameFragment();
				break;
			case FRAGMENT_USER_DETAILS:// 修改详情
				fragment = new DetailsFragment();
				break;
			case FRAGMENT_USER_POLICY:// 我的分销
				fragment = new FenXiaoFragment();
				break;
			case FRAGMENT_PERSONAL_SETTING:// 个人设置
				fragment = new PersonalSettingFragment();
				break;
			case FRAGMENT_BALANCE_MONEY:// 余额
				fragment = new AccountDetailsFragment();
				break;
			case FRAGMENT_NEW_BACK_CARD:// 新增银行卡
				fragment = new NewBackCardFragment();
				break;
			case FRAGMENT_MY_BACK_CARD:// 我的银行卡
				fragment = new MyBackCardFragment();
				break;

			case FRAGMENT_REALLY_NAME:// 实名认证
				fragment = new RealNameAuthFragment();
				break;

			case FRAGMENT_BIN_DING_PHONE:// 绑定手机
				fragment = new BinDingFragment();
				break;
			case FRAGMENT_YU_EBAO:
				fragment=new YuEBaoFragment();   //余额宝
				break;
			case I_PURCHASE:
				fragment=new IPurchaseFragment(); //采购

				break;
			case OFF_LINE_DETAILS:
				fragment=new OfflineeDetailsFragment();    //下线信息
				break;
			case ARTICLE_DETAILS:  //文章阅读
				fragment=new ArticlFragment();
				break;


			case FRAGMENT_SHOP_SIGNS://商标信息
				fragment = new ShopSignsFragment();
				break;
			case FRAGMENT_SHOP_PHOTO:
				fragment = new ShopPhotoFragment();
				break;
			case FRAGMENT_SHOP_NAME://名称信息
				fragment = new ShopNameFragment();
				break;

			case FRAGMENT_MICRO_SIGNAL://小程序
				fragment = new ShoppingWXFragment();
				break;
			case FRAGMENT_SHOP_INTRO://简介信息
				fragment = new ShopIntroFragment();
				break;
			case FRAGMENT_SHOP_SETTING://店铺设置
				fragment = new ShopSettingFragment();
				break;
			case FRAGMENT_BALANCE_IDEA://余额账户充值
		        fragment=	new ReChargeListFragment();
			   break;
			case FRAGMENT_TREASURE_LIST://聚宝盆
				fragment=	new TreaSureFragment();
				break;
			case FRAGMENT_THE_TO_BALANCE:
				fragment=	new BalanceToTheFragment();
				break;
			case ADD_GOOD_LIST_FRRAGMENT://商品添加
				fragment=new AddGoodsListFragment();
				break;
			case ADD_THIRD_GOODS_FRAGMENT://三方的
			    fragment=new AddThirdGoodsFragment();
				break;
			case XIN_GE_FRAGMENT:
				fragment=new XinGeFragment();
				break;
			// Any code without a case here closes the activity. The fragment stays null, so
			// nothing is attached below.
			default:
				// finish() only schedules the close; onCreate still runs to its end afterwards.
				finish();
				break;
		}

		// Arguments are set before setMainFragment because Android's Fragment rejects new
		// arguments once its state has been saved. The bundle also includes EXTRA_FRAGMENT itself
		// and, for intents from intentForFragment, EXTRA_SHOW_BACK.
		if (fragment != null) {
			fragment.setArguments(bundle);
			setMainFragment(fragment);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to DoActivity; no request code is handled in this class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the launch intent for a screen code. The code is not checked here, so an unknown
	 * value still starts the activity, which then finishes in onCreate. Any int can be passed, but
	 * only values with a case in onCreate produce a screen.
	 */
	public static Intent intentForFragment(Context cntx, int fragment) {

		Intent intent = new Intent(cntx, AgentActivity.class);
		intent.putExtra(EXTRA_FRAGMENT, fragment);
		// Always true for intents built here. This class never reads the flag itself; it reaches
		// the fragment through the arguments bundle in onCreate. The key is a string literal
		// rather than a constant, so any reader must match its spelling exactly.
		intent.putExtra("EXTRA_SHOW_BACK", true);
		return intent;

	}

}
