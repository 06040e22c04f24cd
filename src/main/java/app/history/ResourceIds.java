package app.history;

/**
 * Each field holds an Android view id that findViewById looks up. The values are in one contiguous
 * range, so the hex part of each name matches its value. For example 0x7f080074 is 2131230836.
 */
public abstract class ResourceIds {
    public static int id_7f080074 = 2131230836;
    public static int id_7f0800b5 = 2131230901;
    public static int id_7f080161 = 2131231073;
    public static int id_7f080247 = 2131231303;
    public static int id_7f0802ad = 2131231405;
    public static int id_7f080075 = 2131230837;
    public static int id_7f0800b6 = 2131230902;
    public static int id_7f080162 = 2131231074;
    public static int id_7f080250 = 2131231312;
    public static int id_7f0802ae = 2131231406;
    public static int id_7f080076 = 2131230838;
    public static int id_7f0800ec = 2131230956;
    public static int id_7f080163 = 2131231075;
    public static int id_7f080278 = 2131231352;
    public static int id_7f0802af = 2131231407;
    public static int id_7f080077 = 2131230839;
    public static int id_7f0800f1 = 2131230961;
    /**
     * HistoryAdapter.ItemViewHolder looks this id up for the feedback row. Renaming or renumbering
     * it must stay in step with the item layout, or findViewById returns null and bindFeedback
     * fails.
     */
    public static int itemFeedbackRow = 2131231076;
    public static int id_7f080279 = 2131231353;
    public static int id_7f0802b0 = 2131231408;
    public static int id_7f080078 = 2131230840;
    public static int id_7f0800f2 = 2131230962;
    public static int id_7f080165 = 2131231077;
    public static int id_7f08027a = 2131231354;
    public static int id_7f0802b1 = 2131231409;
    public static int id_7f080079 = 2131230841;
    public static int id_7f0800f3 = 2131230963;
    public static int id_7f0801a1 = 2131231137;
    public static int id_7f08027b = 2131231355;
    public static int id_7f0802b2 = 2131231410;
    public static int id_7f08007a = 2131230842;
    public static int id_7f0800f4 = 2131230964;
    public static int id_7f0801a2 = 2131231138;
    public static int id_7f08027c = 2131231356;
    public static int id_7f0802b3 = 2131231411;
    public static int id_7f08007b = 2131230843;
    public static int id_7f0800f5 = 2131230965;
    public static int id_7f0801a3 = 2131231139;
    public static int id_7f08027d = 2131231357;
    public static int id_7f0802b4 = 2131231412;
    public static int id_7f08007c = 2131230844;
    public static int id_7f0800f6 = 2131230966;
    public static int id_7f0801a4 = 2131231140;
    public static int id_7f08027e = 2131231358;
    public static int id_7f0802b5 = 2131231413;
    public static int id_7f08007d = 2131230845;
    public static int id_7f0800f7 = 2131230967;
    public static int id_7f0801a5 = 2131231141;
    public static int id_7f08027f = 2131231359;
    public static int id_7f0802b6 = 2131231414;
    public static int id_7f08007e = 2131230846;
    public static int id_7f0800f8 = 2131230968;
    public static int id_7f0801a6 = 2131231142;
    public static int id_7f080280 = 2131231360;
    public static int id_7f0802b7 = 2131231415;
    public static int id_7f08007f = 2131230847;
    public static int id_7f0800f9 = 2131230969;
    public static int id_7f0801d4 = 2131231188;
    public static int id_7f080281 = 2131231361;
    public static int id_7f0802b8 = 2131231416;
    public static int id_7f080080 = 2131230848;
    public static int id_7f0800fa = 2131230970;
    public static int id_7f0801db = 2131231195;
    public static int id_7f080282 = 2131231362;
    public static int id_7f0802b9 = 2131231417;
    public static int id_7f080081 = 2131230849;
    public static int id_7f0800fb = 2131230971;
    public static int id_7f0801dc = 2131231196;
    public static int id_7f080283 = 2131231363;
    public static int id_7f0802ba = 2131231418;
    public static int id_7f080083 = 2131230851;
    public static int id_7f0800fc = 2131230972;
    public static int id_7f0801dd = 2131231197;
    public static int id_7f080284 = 2131231364;
    public static int id_7f0802bb = 2131231419;
    public static int id_7f080084 = 2131230852;
    public static int id_7f0800fd = 2131230973;
    public static int id_7f0801de = 2131231198;
    public static int id_7f080285 = 2131231365;
    public static int id_7f0802bc = 2131231420;
    public static int id_7f080085 = 2131230853;
    public static int id_7f0800fe = 2131230974;
    public static int id_7f0801e1 = 2131231201;
    public static int id_7f080287 = 2131231367;
    public static int id_7f0802bd = 2131231421;
    /**
     * ItemViewHolder uses this id for the dislike button. It sits at 0x7f080086, between the
     * numbered neighbours 0x7f080085 and 0x7f080088.
     */
    public static int feedbackDislike = 2131230854;
    public static int id_7f0800ff = 2131230975;
    public static int id_7f0801e2 = 2131231202;
    public static int id_7f080288 = 2131231368;
    public static int id_7f0802bf = 2131231423;
    /**
     * ItemViewHolder uses this id for the like button, at 0x7f080087.
     */
    public static int feedbackLike = 2131230855;
    public static int id_7f080100 = 2131230976;
    public static int id_7f0801e5 = 2131231205;
    public static int id_7f080289 = 2131231369;
    public static int id_7f0802c0 = 2131231424;
    public static int id_7f080088 = 2131230856;
    public static int id_7f080101 = 2131230977;
    public static int id_7f0801eb = 2131231211;
    public static int id_7f08028a = 2131231370;
    public static int id_7f0802c1 = 2131231425;
    public static int id_7f080089 = 2131230857;
    public static int id_7f080102 = 2131230978;
    public static int id_7f0801ed = 2131231213;
    public static int id_7f08028c = 2131231372;
    public static int id_7f0802c2 = 2131231426;
    public static int id_7f08008a = 2131230858;
    public static int id_7f080106 = 2131230982;
    public static int id_7f0801ee = 2131231214;
    public static int id_7f08028d = 2131231373;
    public static int id_7f0802c3 = 2131231427;
    public static int id_7f08008b = 2131230859;
    public static int id_7f08010c = 2131230988;
    public static int id_7f0801ef = 2131231215;
    public static int id_7f08028e = 2131231374;
    public static int id_7f0802c4 = 2131231428;
    public static int id_7f08008c = 2131230860;
    /**
     * LoadMoreViewHolder uses this id for its progress bar. If the id is missing from the footer
     * layout, bindFooter fails on setVisibility.
     */
    public static int loadMoreProgress = 2131230997;
    public static int id_7f0801f0 = 2131231216;
    public static int id_7f08028f = 2131231375;
    public static int id_7f0802c5 = 2131231429;
    public static int id_7f08008d = 2131230861;
    public static int id_7f080117 = 2131230999;
    public static int id_7f0801f1 = 2131231217;
    public static int id_7f080290 = 2131231376;
    public static int id_7f0802c6 = 2131231430;
    public static int id_7f08008e = 2131230862;
    public static int id_7f08011f = 2131231007;
    public static int id_7f0801f2 = 2131231218;
    public static int id_7f080291 = 2131231377;
    public static int id_7f0802c7 = 2131231431;
    public static int id_7f080057 = 2131230807;
    public static int id_7f08008f = 2131230863;
    public static int id_7f080121 = 2131231009;
    public static int id_7f0801f3 = 2131231219;
    public static int id_7f080292 = 2131231378;
    public static int id_7f0802c8 = 2131231432;
    public static int id_7f080059 = 2131230809;
    public static int id_7f080090 = 2131230864;
    public static int id_7f080122 = 2131231010;
    public static int id_7f0801f4 = 2131231220;
    public static int id_7f080293 = 2131231379;
    public static int id_7f0802c9 = 2131231433;
    public static int id_7f08005a = 2131230810;
    public static int id_7f080091 = 2131230865;
    public static int id_7f080123 = 2131231011;
    public static int id_7f0801f5 = 2131231221;
    public static int id_7f080294 = 2131231380;
    public static int id_7f0802ca = 2131231434;
    public static int id_7f08005b = 2131230811;
    public static int id_7f080092 = 2131230866;
    public static int id_7f080139 = 2131231033;
    public static int id_7f0801f6 = 2131231222;
    public static int id_7f080295 = 2131231381;
    public static int id_7f0802cb = 2131231435;
    public static int id_7f08005c = 2131230812;
    public static int id_7f080093 = 2131230867;
    public static int id_7f08013f = 2131231039;
    public static int id_7f0801f7 = 2131231223;
    public static int id_7f080296 = 2131231382;
    public static int id_7f0802cc = 2131231436;
    public static int id_7f08005d = 2131230813;
    public static int id_7f080094 = 2131230868;
    public static int id_7f080140 = 2131231040;
    public static int id_7f0801f8 = 2131231224;
    public static int id_7f080297 = 2131231383;
    public static int id_7f0802cd = 2131231437;
    public static int id_7f08005e = 2131230814;
    public static int id_7f080095 = 2131230869;
    public static int id_7f080141 = 2131231041;
    public static int id_7f0801f9 = 2131231225;
    public static int id_7f080298 = 2131231384;
    public static int id_7f0802ce = 2131231438;
    public static int id_7f08005f = 2131230815;
    public static int id_7f080096 = 2131230870;
    public static int id_7f080143 = 2131231043;
    public static int id_7f0801fa = 2131231226;
    public static int id_7f080299 = 2131231385;
    public static int id_7f0802cf = 2131231439;
    public static int id_7f080060 = 2131230816;
    public static int id_7f080097 = 2131230871;
    public static int id_7f080144 = 2131231044;
    public static int id_7f0801fb = 2131231227;
    /**
     * LoadMoreViewHolder uses this id for the footer status text, at 0x7f08029a.
     */
    public static int loadMoreText = 2131231386;
    public static int id_7f0802d0 = 2131231440;
    public static int id_7f080061 = 2131230817;
    public static int id_7f080098 = 2131230872;
    public static int id_7f080145 = 2131231045;
    public static int id_7f0801fc = 2131231228;
    public static int id_7f08029b = 2131231387;
    public static int id_7f0802d1 = 2131231441;
    public static int id_7f080062 = 2131230818;
    public static int id_7f080099 = 2131230873;
    public static int id_7f080146 = 2131231046;
    public static int id_7f0801fd = 2131231229;
    public static int id_7f08029c = 2131231388;
    public static int id_7f0802d2 = 2131231442;
    public static int id_7f080063 = 2131230819;
    public static int id_7f08009a = 2131230874;
    public static int id_7f080147 = 2131231047;
    public static int id_7f080203 = 2131231235;
    public static int id_7f08029d = 2131231389;
    public static int id_7f0802d3 = 2131231443;
    public static int id_7f080064 = 2131230820;
    public static int id_7f08009b = 2131230875;
    public static int id_7f080148 = 2131231048;
    public static int id_7f08021e = 2131231262;
    public static int id_7f08029e = 2131231390;
    public static int id_7f0802d4 = 2131231444;
    public static int id_7f080065 = 2131230821;
    public static int id_7f08009c = 2131230876;
    public static int id_7f080149 = 2131231049;
    public static int id_7f080225 = 2131231269;
    /**
     * The named ids itemApp, itemRule, itemTime and itemTitle are the item's text views, bound in
     * ItemViewHolder.bind.
     */
    public static int itemApp = 2131231391;
    public static int id_7f0802d6 = 2131231446;
    public static int id_7f080066 = 2131230822;
    public static int id_7f08009d = 2131230877;
    public static int id_7f08014b = 2131231051;
    public static int id_7f080226 = 2131231270;
    public static int itemRule = 2131231393;
    public static int id_7f0802d7 = 2131231447;
    public static int id_7f080067 = 2131230823;
    public static int id_7f08009e = 2131230878;
    public static int id_7f08014c = 2131231052;
    public static int id_7f080227 = 2131231271;
    public static int itemTime = 2131231394;
    public static int id_7f0802d8 = 2131231448;
    public static int id_7f080068 = 2131230824;
    public static int id_7f08009f = 2131230879;
    public static int id_7f08014d = 2131231053;
    public static int id_7f080228 = 2131231272;
    public static int itemTitle = 2131231395;
    public static int id_7f0802d9 = 2131231449;
    public static int id_7f080069 = 2131230825;
    public static int id_7f0800a0 = 2131230880;
    public static int id_7f080153 = 2131231059;
    public static int id_7f080239 = 2131231289;
    public static int id_7f0802a4 = 2131231396;
    public static int id_7f0802da = 2131231450;
    public static int id_7f08006a = 2131230826;
    public static int id_7f0800a1 = 2131230881;
    public static int id_7f080154 = 2131231060;
    public static int id_7f08023e = 2131231294;
    public static int id_7f0802a5 = 2131231397;
    public static int id_7f0802db = 2131231451;
    public static int id_7f08006c = 2131230828;
    public static int id_7f0800a2 = 2131230882;
    public static int id_7f080155 = 2131231061;
    public static int id_7f08023f = 2131231295;
    public static int id_7f0802a6 = 2131231398;
    public static int id_7f0802dc = 2131231452;
    public static int id_7f08006d = 2131230829;
    public static int id_7f0800a3 = 2131230883;
    public static int id_7f080156 = 2131231062;
    public static int id_7f080240 = 2131231296;
    public static int id_7f0802a7 = 2131231399;
    public static int id_7f0802de = 2131231454;
    public static int id_7f08006e = 2131230830;
    public static int id_7f0800a7 = 2131230887;
    public static int id_7f080157 = 2131231063;
    public static int id_7f080241 = 2131231297;
    public static int id_7f0802a8 = 2131231400;
    public static int id_7f0802df = 2131231455;
    public static int id_7f080070 = 2131230832;
    public static int id_7f0800a8 = 2131230888;
    public static int id_7f080158 = 2131231064;
    public static int id_7f080242 = 2131231298;
    public static int id_7f0802a9 = 2131231401;
    public static int id_7f0802e0 = 2131231456;
    public static int id_7f080071 = 2131230833;
    public static int id_7f0800a9 = 2131230889;
    public static int id_7f080159 = 2131231065;
    public static int id_7f080244 = 2131231300;
    public static int id_7f0802aa = 2131231402;
    /**
     * The accent bar and the unread dot are coloured or shown per item, based on filter_mode and
     * read.
     */
    public static int itemAccentBar = 2131231462;
    public static int id_7f080072 = 2131230834;
    public static int id_7f0800aa = 2131230890;
    public static int id_7f08015a = 2131231066;
    public static int id_7f080245 = 2131231301;
    public static int id_7f0802ab = 2131231403;
    public static int itemUnreadDot = 2131231463;
    public static int id_7f080073 = 2131230835;
    public static int id_7f0800ab = 2131230891;
    public static int id_7f08015f = 2131231071;
    public static int id_7f080246 = 2131231302;
    public static int id_7f0802ac = 2131231404;
    public static int id_7f0802ef = 2131231471;
}
