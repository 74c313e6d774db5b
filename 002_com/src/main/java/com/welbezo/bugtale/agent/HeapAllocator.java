/*
 * Gathers, in one class, a set of string and byte constants, an Unsafe instance, a thousand
 * numbered public static volatile int fields and two native methods, with no Java logic of its
 * own. The string constants spell the names and type descriptor of members declared in this same
 * class, so other code can find those members by name and descriptor instead of by Java symbol.
 * The byte constants divide the signed byte range into one disabled marker, one idle value, one
 * initialize value and a band of deallocate values. Class initialization only assigns unsafe;
 * every numbered int starts at zero. The two native methods have no Java body, so a native
 * implementation must be bound before either is called.
 */
package com.welbezo.bugtale.agent;

import sun.misc.Unsafe;

/**
 * Every member is static and no constructor is declared, so the compiler adds a public no-argument
 * one; an instance carries no state of its own, because all data sits in the class-level fields
 * below.
 */
public class HeapAllocator {

  /**
   * Holds exactly the name of the three-argument native method declared below, so anything that
   * looks that method up by string stays correct only while this value and the declaration agree.
   * Because a static final String set from a literal is a compile-time constant, other classes
   * copy its value into their own class files when compiled; changing it here takes effect only
   * once they are recompiled.
   */
  public static final String REQUEST_INITIALIZATION_METHOD = "ri";
  /**
   * Spells the name of the two-argument native method at the end of the class; the same rule holds
   * as for the constant above: keep it equal to that declaration, and recompile other users after
   * a change, because the literal is inlined into them.
   */
  public static final String REQUEST_DEALLOCATION_METHOD = "rd";
  /**
   * Prefix shared by every numbered int field below: appending a decimal index from 0 to 999 gives
   * a declared name, for example the prefix plus 42 gives gh$42. An index outside that range names
   * no field of this class, so a reflective getField call with such a name throws
   * NoSuchFieldException.
   */
  public static final String GROUP_HASH_FIELD_NAME = "gh$";
  /**
   * JVM field descriptor for the primitive int, matching the declared type of every numbered
   * field; bytecode-level field access needs both name and descriptor to resolve, so if the field
   * type were ever changed to long this would have to become J.
   */
  public static final String GROUP_HASH_FIELD_DESC = "I";

  /**
   * Negative request code, the only negative value given a name; the other negative bytes from
   * -128 to -2 fall into none of the named cases.
   */
  public static final byte REQUEST_CODE_DISABLED = -1;
  /**
   * Zero is also the default value of an uninitialized byte field or array element, so a
   * request-code slot that has never been written already reads as this code.
   */
  public static final byte REQUEST_CODE_NONE = 0;
  /**
   * The single code that sits between the idle value and the start of the deallocate band.
   */
  public static final byte REQUEST_CODE_INITIALIZE = 1;
  /**
   * Lower bound, inclusive, of the deallocate band: a byte c belongs to it when c is at least 2
   * and at most REQUEST_CODE_DEALLOCATE_MAX, so 2, 5 and 127 are all deallocate codes while 1 is
   * not.
   */
  public static final byte REQUEST_CODE_DEALLOCATE_MIN = 2;
  /**
   * Equals Byte.MAX_VALUE, that is 127, so together with the minimum of 2 the band holds 126
   * distinct codes. A byte can never exceed this maximum, so for any byte c the upper-bound test
   * always passes and only the lower bound decides membership; widening the band further would
   * require a wider type than byte.
   */
  public static final byte REQUEST_CODE_DEALLOCATE_MAX = Byte.MAX_VALUE;

  /**
   * Spells the name of the unsafe field declared on the next line; like the method-name constants
   * it is inlined into callers at compile time and must be kept equal to that field name if either
   * one changes.
   */
  public static final String UNSAFE_MEMBER = "unsafe";
  /**
   * Assigned once, during class initialization, from UnsafeUtil.get(), and final afterwards, so
   * every reader sees the same reference. If that call throws, initialization of this whole class
   * fails: the first access raises ExceptionInInitializerError, and later accesses raise
   * NoClassDefFoundError, which also makes the constants and int fields unreachable through this
   * class. Any static access here, even to one of the numbered ints, triggers that initialization
   * first; the compile-time constants above are inlined into callers and do not trigger it.
   */
  public static final Unsafe unsafe = UnsafeUtil.get();


  // GROUP HASH FIELDS ---------------------------------------------------------------------------------------------------------------------------------------

  public static volatile int gh$0;
  /**
   * The numbered fields run from gh$0 through gh$999 with no gaps, so the name formed from
   * GROUP_HASH_FIELD_NAME and any index in that range always resolves. Each is a separate static
   * field rather than an array element, so each has its own name and its own static field offset.
   * Every one starts at zero and is public, so any class may read or write it directly. Being
   * volatile, a write by one thread becomes visible to a later read by another, and such accesses
   * are not reordered with one another; a read followed by a write, however, is two separate
   * steps, not one atomic update.
   */
  public static volatile int gh$1;
  public static volatile int gh$2;
  public static volatile int gh$3;
  public static volatile int gh$4;
  public static volatile int gh$5;
  public static volatile int gh$6;
  public static volatile int gh$7;
  public static volatile int gh$8;
  public static volatile int gh$9;
  /**
   * From here the index has two digits, so the field names grow from four to five characters (gh$9
   * versus gh$10); code that builds or parses names must treat the index as a plain decimal number
   * without leading zeros, because a padded form such as gh$010 matches no declared field.
   */
  public static volatile int gh$10;
  public static volatile int gh$11;
  public static volatile int gh$12;
  public static volatile int gh$13;
  public static volatile int gh$14;
  public static volatile int gh$15;
  public static volatile int gh$16;
  public static volatile int gh$17;
  public static volatile int gh$18;
  public static volatile int gh$19;
  public static volatile int gh$20;
  public static volatile int gh$21;
  public static volatile int gh$22;
  public static volatile int gh$23;
  public static volatile int gh$24;
  public static volatile int gh$25;
  public static volatile int gh$26;
  public static volatile int gh$27;
  public static volatile int gh$28;
  public static volatile int gh$29;
  public static volatile int gh$30;
  public static volatile int gh$31;
  public static volatile int gh$32;
  public static volatile int gh$33;
  public static volatile int gh$34;
  public static volatile int gh$35;
  public static volatile int gh$36;
  public static volatile int gh$37;
  public static volatile int gh$38;
  public static volatile int gh$39;
  public static volatile int gh$40;
  public static volatile int gh$41;
  public static volatile int gh$42;
  public static volatile int gh$43;
  public static volatile int gh$44;
  public static volatile int gh$45;
  public static volatile int gh$46;
  public static volatile int gh$47;
  public static volatile int gh$48;
  public static volatile int gh$49;
  public static volatile int gh$50;
  public static volatile int gh$51;
  public static volatile int gh$52;
  public static volatile int gh$53;
  public static volatile int gh$54;
  public static volatile int gh$55;
  public static volatile int gh$56;
  public static volatile int gh$57;
  public static volatile int gh$58;
  public static volatile int gh$59;
  public static volatile int gh$60;
  public static volatile int gh$61;
  public static volatile int gh$62;
  public static volatile int gh$63;
  public static volatile int gh$64;
  public static volatile int gh$65;
  public static volatile int gh$66;
  public static volatile int gh$67;
  public static volatile int gh$68;
  public static volatile int gh$69;
  public static volatile int gh$70;
  public static volatile int gh$71;
  public static volatile int gh$72;
  public static volatile int gh$73;
  public static volatile int gh$74;
  public static volatile int gh$75;
  public static volatile int gh$76;
  public static volatile int gh$77;
  public static volatile int gh$78;
  public static volatile int gh$79;
  public static volatile int gh$80;
  public static volatile int gh$81;
  public static volatile int gh$82;
  public static volatile int gh$83;
  public static volatile int gh$84;
  public static volatile int gh$85;
  public static volatile int gh$86;
  public static volatile int gh$87;
  public static volatile int gh$88;
  public static volatile int gh$89;
  public static volatile int gh$90;
  public static volatile int gh$91;
  public static volatile int gh$92;
  public static volatile int gh$93;
  public static volatile int gh$94;
  public static volatile int gh$95;
  public static volatile int gh$96;
  public static volatile int gh$97;
  public static volatile int gh$98;
  public static volatile int gh$99;
  /**
   * Names become six characters long from this three-digit index on, and stay that length up to
   * gh$999; the highest valid index has three digits, so an index with four digits or more never
   * names a field here.
   */
  public static volatile int gh$100;
  public static volatile int gh$101;
  public static volatile int gh$102;
  public static volatile int gh$103;
  public static volatile int gh$104;
  public static volatile int gh$105;
  public static volatile int gh$106;
  public static volatile int gh$107;
  public static volatile int gh$108;
  public static volatile int gh$109;
  public static volatile int gh$110;
  public static volatile int gh$111;
  public static volatile int gh$112;
  public static volatile int gh$113;
  public static volatile int gh$114;
  public static volatile int gh$115;
  public static volatile int gh$116;
  public static volatile int gh$117;
  public static volatile int gh$118;
  public static volatile int gh$119;
  public static volatile int gh$120;
  public static volatile int gh$121;
  public static volatile int gh$122;
  public static volatile int gh$123;
  public static volatile int gh$124;
  public static volatile int gh$125;
  public static volatile int gh$126;
  public static volatile int gh$127;
  public static volatile int gh$128;
  public static volatile int gh$129;
  public static volatile int gh$130;
  public static volatile int gh$131;
  public static volatile int gh$132;
  public static volatile int gh$133;
  public static volatile int gh$134;
  public static volatile int gh$135;
  public static volatile int gh$136;
  public static volatile int gh$137;
  public static volatile int gh$138;
  public static volatile int gh$139;
  public static volatile int gh$140;
  public static volatile int gh$141;
  public static volatile int gh$142;
  public static volatile int gh$143;
  public static volatile int gh$144;
  public static volatile int gh$145;
  public static volatile int gh$146;
  public static volatile int gh$147;
  public static volatile int gh$148;
  public static volatile int gh$149;
  public static volatile int gh$150;
  public static volatile int gh$151;
  public static volatile int gh$152;
  public static volatile int gh$153;
  public static volatile int gh$154;
  public static volatile int gh$155;
  public static volatile int gh$156;
  public static volatile int gh$157;
  public static volatile int gh$158;
  public static volatile int gh$159;
  public static volatile int gh$160;
  public static volatile int gh$161;
  public static volatile int gh$162;
  public static volatile int gh$163;
  public static volatile int gh$164;
  public static volatile int gh$165;
  public static volatile int gh$166;
  public static volatile int gh$167;
  public static volatile int gh$168;
  public static volatile int gh$169;
  public static volatile int gh$170;
  public static volatile int gh$171;
  public static volatile int gh$172;
  public static volatile int gh$173;
  public static volatile int gh$174;
  public static volatile int gh$175;
  public static volatile int gh$176;
  public static volatile int gh$177;
  public static volatile int gh$178;
  public static volatile int gh$179;
  public static volatile int gh$180;
  public static volatile int gh$181;
  public static volatile int gh$182;
  public static volatile int gh$183;
  public static volatile int gh$184;
  public static volatile int gh$185;
  public static volatile int gh$186;
  public static volatile int gh$187;
  public static volatile int gh$188;
  public static volatile int gh$189;
  public static volatile int gh$190;
  public static volatile int gh$191;
  public static volatile int gh$192;
  public static volatile int gh$193;
  public static volatile int gh$194;
  public static volatile int gh$195;
  public static volatile int gh$196;
  public static volatile int gh$197;
  public static volatile int gh$198;
  public static volatile int gh$199;
  public static volatile int gh$200;
  public static volatile int gh$201;
  public static volatile int gh$202;
  public static volatile int gh$203;
  public static volatile int gh$204;
  public static volatile int gh$205;
  public static volatile int gh$206;
  public static volatile int gh$207;
  public static volatile int gh$208;
  public static volatile int gh$209;
  public static volatile int gh$210;
  public static volatile int gh$211;
  public static volatile int gh$212;
  public static volatile int gh$213;
  public static volatile int gh$214;
  public static volatile int gh$215;
  public static volatile int gh$216;
  public static volatile int gh$217;
  public static volatile int gh$218;
  public static volatile int gh$219;
  public static volatile int gh$220;
  public static volatile int gh$221;
  public static volatile int gh$222;
  public static volatile int gh$223;
  public static volatile int gh$224;
  public static volatile int gh$225;
  public static volatile int gh$226;
  public static volatile int gh$227;
  public static volatile int gh$228;
  public static volatile int gh$229;
  public static volatile int gh$230;
  public static volatile int gh$231;
  public static volatile int gh$232;
  public static volatile int gh$233;
  public static volatile int gh$234;
  public static volatile int gh$235;
  public static volatile int gh$236;
  public static volatile int gh$237;
  public static volatile int gh$238;
  public static volatile int gh$239;
  public static volatile int gh$240;
  public static volatile int gh$241;
  public static volatile int gh$242;
  public static volatile int gh$243;
  public static volatile int gh$244;
  public static volatile int gh$245;
  public static volatile int gh$246;
  public static volatile int gh$247;
  public static volatile int gh$248;
  public static volatile int gh$249;
  public static volatile int gh$250;
  public static volatile int gh$251;
  public static volatile int gh$252;
  public static volatile int gh$253;
  public static volatile int gh$254;
  public static volatile int gh$255;
  public static volatile int gh$256;
  public static volatile int gh$257;
  public static volatile int gh$258;
  public static volatile int gh$259;
  public static volatile int gh$260;
  public static volatile int gh$261;
  public static volatile int gh$262;
  public static volatile int gh$263;
  public static volatile int gh$264;
  public static volatile int gh$265;
  public static volatile int gh$266;
  public static volatile int gh$267;
  public static volatile int gh$268;
  public static volatile int gh$269;
  public static volatile int gh$270;
  public static volatile int gh$271;
  public static volatile int gh$272;
  public static volatile int gh$273;
  public static volatile int gh$274;
  public static volatile int gh$275;
  public static volatile int gh$276;
  public static volatile int gh$277;
  public static volatile int gh$278;
  public static volatile int gh$279;
  public static volatile int gh$280;
  public static volatile int gh$281;
  public static volatile int gh$282;
  public static volatile int gh$283;
  public static volatile int gh$284;
  public static volatile int gh$285;
  public static volatile int gh$286;
  public static volatile int gh$287;
  public static volatile int gh$288;
  public static volatile int gh$289;
  public static volatile int gh$290;
  public static volatile int gh$291;
  public static volatile int gh$292;
  public static volatile int gh$293;
  public static volatile int gh$294;
  public static volatile int gh$295;
  public static volatile int gh$296;
  public static volatile int gh$297;
  public static volatile int gh$298;
  public static volatile int gh$299;
  public static volatile int gh$300;
  public static volatile int gh$301;
  public static volatile int gh$302;
  public static volatile int gh$303;
  public static volatile int gh$304;
  public static volatile int gh$305;
  public static volatile int gh$306;
  public static volatile int gh$307;
  public static volatile int gh$308;
  public static volatile int gh$309;
  public static volatile int gh$310;
  public static volatile int gh$311;
  public static volatile int gh$312;
  public static volatile int gh$313;
  public static volatile int gh$314;
  public static volatile int gh$315;
  public static volatile int gh$316;
  public static volatile int gh$317;
  public static volatile int gh$318;
  public static volatile int gh$319;
  public static volatile int gh$320;
  public static volatile int gh$321;
  public static volatile int gh$322;
  public static volatile int gh$323;
  public static volatile int gh$324;
  public static volatile int gh$325;
  public static volatile int gh$326;
  public static volatile int gh$327;
  public static volatile int gh$328;
  public static volatile int gh$329;
  public static volatile int gh$330;
  public static volatile int gh$331;
  public static volatile int gh$332;
  public static volatile int gh$333;
  public static volatile int gh$334;
  public static volatile int gh$335;
  public static volatile int gh$336;
  public static volatile int gh$337;
  public static volatile int gh$338;
  public static volatile int gh$339;
  public static volatile int gh$340;
  public static volatile int gh$341;
  public static volatile int gh$342;
  public static volatile int gh$343;
  public static volatile int gh$344;
  public static volatile int gh$345;
  public static volatile int gh$346;
  public static volatile int gh$347;
  public static volatile int gh$348;
  public static volatile int gh$349;
  public static volatile int gh$350;
  public static volatile int gh$351;
  public static volatile int gh$352;
  public static volatile int gh$353;
  public static volatile int gh$354;
  public static volatile int gh$355;
  public static volatile int gh$356;
  public static volatile int gh$357;
  public static volatile int gh$358;
  public static volatile int gh$359;
  public static volatile int gh$360;
  public static volatile int gh$361;
  public static volatile int gh$362;
  public static volatile int gh$363;
  public static volatile int gh$364;
  public static volatile int gh$365;
  public static volatile int gh$366;
  public static volatile int gh$367;
  public static volatile int gh$368;
  public static volatile int gh$369;
  public static volatile int gh$370;
  public static volatile int gh$371;
  public static volatile int gh$372;
  public static volatile int gh$373;
  public static volatile int gh$374;
  public static volatile int gh$375;
  public static volatile int gh$376;
  public static volatile int gh$377;
  public static volatile int gh$378;
  public static volatile int gh$379;
  public static volatile int gh$380;
  public static volatile int gh$381;
  public static volatile int gh$382;
  public static volatile int gh$383;
  public static volatile int gh$384;
  public static volatile int gh$385;
  public static volatile int gh$386;
  public static volatile int gh$387;
  public static volatile int gh$388;
  public static volatile int gh$389;
  public static volatile int gh$390;
  public static volatile int gh$391;
  public static volatile int gh$392;
  public static volatile int gh$393;
  public static volatile int gh$394;
  public static volatile int gh$395;
  public static volatile int gh$396;
  public static volatile int gh$397;
  public static volatile int gh$398;
  public static volatile int gh$399;
  public static volatile int gh$400;
  public static volatile int gh$401;
  public static volatile int gh$402;
  public static volatile int gh$403;
  public static volatile int gh$404;
  public static volatile int gh$405;
  public static volatile int gh$406;
  public static volatile int gh$407;
  public static volatile int gh$408;
  public static volatile int gh$409;
  public static volatile int gh$410;
  public static volatile int gh$411;
  public static volatile int gh$412;
  public static volatile int gh$413;
  public static volatile int gh$414;
  public static volatile int gh$415;
  public static volatile int gh$416;
  public static volatile int gh$417;
  public static volatile int gh$418;
  public static volatile int gh$419;
  public static volatile int gh$420;
  public static volatile int gh$421;
  public static volatile int gh$422;
  public static volatile int gh$423;
  public static volatile int gh$424;
  public static volatile int gh$425;
  public static volatile int gh$426;
  public static volatile int gh$427;
  public static volatile int gh$428;
  public static volatile int gh$429;
  public static volatile int gh$430;
  public static volatile int gh$431;
  public static volatile int gh$432;
  public static volatile int gh$433;
  public static volatile int gh$434;
  public static volatile int gh$435;
  public static volatile int gh$436;
  public static volatile int gh$437;
  public static volatile int gh$438;
  public static volatile int gh$439;
  public static volatile int gh$440;
  public static volatile int gh$441;
  public static volatile int gh$442;
  public static volatile int gh$443;
  public static volatile int gh$444;
  public static volatile int gh$445;
  public static volatile int gh$446;
  public static volatile int gh$447;
  public static volatile int gh$448;
  public static volatile int gh$449;
  public static volatile int gh$450;
  public static volatile int gh$451;
  public static volatile int gh$452;
  public static volatile int gh$453;
  public static volatile int gh$454;
  public static volatile int gh$455;
  public static volatile int gh$456;
  public static volatile int gh$457;
  public static volatile int gh$458;
  public static volatile int gh$459;
  public static volatile int gh$460;
  public static volatile int gh$461;
  public static volatile int gh$462;
  public static volatile int gh$463;
  public static volatile int gh$464;
  public static volatile int gh$465;
  public static volatile int gh$466;
  public static volatile int gh$467;
  public static volatile int gh$468;
  public static volatile int gh$469;
  public static volatile int gh$470;
  public static volatile int gh$471;
  public static volatile int gh$472;
  public static volatile int gh$473;
  public static volatile int gh$474;
  public static volatile int gh$475;
  public static volatile int gh$476;
  public static volatile int gh$477;
  public static volatile int gh$478;
  public static volatile int gh$479;
  public static volatile int gh$480;
  public static volatile int gh$481;
  public static volatile int gh$482;
  public static volatile int gh$483;
  public static volatile int gh$484;
  public static volatile int gh$485;
  public static volatile int gh$486;
  public static volatile int gh$487;
  public static volatile int gh$488;
  public static volatile int gh$489;
  public static volatile int gh$490;
  public static volatile int gh$491;
  public static volatile int gh$492;
  public static volatile int gh$493;
  public static volatile int gh$494;
  public static volatile int gh$495;
  public static volatile int gh$496;
  public static volatile int gh$497;
  public static volatile int gh$498;
  public static volatile int gh$499;
  /**
   * The JVM chooses where each static field lives and need not follow declaration order, so the
   * position of one numbered field cannot be derived from another by adding a fixed stride; each
   * field's offset has to be obtained separately, for example through Unsafe.staticFieldOffset on
   * its own Field.
   */
  public static volatile int gh$500;
  public static volatile int gh$501;
  public static volatile int gh$502;
  public static volatile int gh$503;
  public static volatile int gh$504;
  public static volatile int gh$505;
  public static volatile int gh$506;
  public static volatile int gh$507;
  public static volatile int gh$508;
  public static volatile int gh$509;
  public static volatile int gh$510;
  public static volatile int gh$511;
  public static volatile int gh$512;
  public static volatile int gh$513;
  public static volatile int gh$514;
  public static volatile int gh$515;
  public static volatile int gh$516;
  public static volatile int gh$517;
  public static volatile int gh$518;
  public static volatile int gh$519;
  public static volatile int gh$520;
  public static volatile int gh$521;
  public static volatile int gh$522;
  public static volatile int gh$523;
  public static volatile int gh$524;
  public static volatile int gh$525;
  public static volatile int gh$526;
  public static volatile int gh$527;
  public static volatile int gh$528;
  public static volatile int gh$529;
  public static volatile int gh$530;
  public static volatile int gh$531;
  public static volatile int gh$532;
  public static volatile int gh$533;
  public static volatile int gh$534;
  public static volatile int gh$535;
  public static volatile int gh$536;
  public static volatile int gh$537;
  public static volatile int gh$538;
  public static volatile int gh$539;
  public static volatile int gh$540;
  public static volatile int gh$541;
  public static volatile int gh$542;
  public static volatile int gh$543;
  public static volatile int gh$544;
  public static volatile int gh$545;
  public static volatile int gh$546;
  public static volatile int gh$547;
  public static volatile int gh$548;
  public static volatile int gh$549;
  public static volatile int gh$550;
  public static volatile int gh$551;
  public static volatile int gh$552;
  public static volatile int gh$553;
  public static volatile int gh$554;
  public static volatile int gh$555;
  public static volatile int gh$556;
  public static volatile int gh$557;
  public static volatile int gh$558;
  public static volatile int gh$559;
  public static volatile int gh$560;
  public static volatile int gh$561;
  public static volatile int gh$562;
  public static volatile int gh$563;
  public static volatile int gh$564;
  public static volatile int gh$565;
  public static volatile int gh$566;
  public static volatile int gh$567;
  public static volatile int gh$568;
  public static volatile int gh$569;
  public static volatile int gh$570;
  public static volatile int gh$571;
  public static volatile int gh$572;
  public static volatile int gh$573;
  public static volatile int gh$574;
  public static volatile int gh$575;
  public static volatile int gh$576;
  public static volatile int gh$577;
  public static volatile int gh$578;
  public static volatile int gh$579;
  public static volatile int gh$580;
  public static volatile int gh$581;
  public static volatile int gh$582;
  public static volatile int gh$583;
  public static volatile int gh$584;
  public static volatile int gh$585;
  public static volatile int gh$586;
  public static volatile int gh$587;
  public static volatile int gh$588;
  public static volatile int gh$589;
  public static volatile int gh$590;
  public static volatile int gh$591;
  public static volatile int gh$592;
  public static volatile int gh$593;
  public static volatile int gh$594;
  public static volatile int gh$595;
  public static volatile int gh$596;
  public static volatile int gh$597;
  public static volatile int gh$598;
  public static volatile int gh$599;
  public static volatile int gh$600;
  public static volatile int gh$601;
  public static volatile int gh$602;
  public static volatile int gh$603;
  public static volatile int gh$604;
  public static volatile int gh$605;
  public static volatile int gh$606;
  public static volatile int gh$607;
  public static volatile int gh$608;
  public static volatile int gh$609;
  public static volatile int gh$610;
  public static volatile int gh$611;
  public static volatile int gh$612;
  public static volatile int gh$613;
  public static volatile int gh$614;
  public static volatile int gh$615;
  public static volatile int gh$616;
  public static volatile int gh$617;
  public static volatile int gh$618;
  public static volatile int gh$619;
  public static volatile int gh$620;
  public static volatile int gh$621;
  public static volatile int gh$622;
  public static volatile int gh$623;
  public static volatile int gh$624;
  public static volatile int gh$625;
  public static volatile int gh$626;
  public static volatile int gh$627;
  public static volatile int gh$628;
  public static volatile int gh$629;
  public static volatile int gh$630;
  public static volatile int gh$631;
  public static volatile int gh$632;
  public static volatile int gh$633;
  public static volatile int gh$634;
  public static volatile int gh$635;
  public static volatile int gh$636;
  public static volatile int gh$637;
  public static volatile int gh$638;
  public static volatile int gh$639;
  public static volatile int gh$640;
  public static volatile int gh$641;
  public static volatile int gh$642;
  public static volatile int gh$643;
  public static volatile int gh$644;
  public static volatile int gh$645;
  public static volatile int gh$646;
  public static volatile int gh$647;
  public static volatile int gh$648;
  public static volatile int gh$649;
  public static volatile int gh$650;
  public static volatile int gh$651;
  public static volatile int gh$652;
  public static volatile int gh$653;
  public static volatile int gh$654;
  public static volatile int gh$655;
  public static volatile int gh$656;
  public static volatile int gh$657;
  public static volatile int gh$658;
  public static volatile int gh$659;
  public static volatile int gh$660;
  public static volatile int gh$661;
  public static volatile int gh$662;
  public static volatile int gh$663;
  public static volatile int gh$664;
  public static volatile int gh$665;
  public static volatile int gh$666;
  public static volatile int gh$667;
  public static volatile int gh$668;
  public static volatile int gh$669;
  public static volatile int gh$670;
  public static volatile int gh$671;
  public static volatile int gh$672;
  public static volatile int gh$673;
  public static volatile int gh$674;
  public static volatile int gh$675;
  public static volatile int gh$676;
  public static volatile int gh$677;
  public static volatile int gh$678;
  public static volatile int gh$679;
  public static volatile int gh$680;
  public static volatile int gh$681;
  public static volatile int gh$682;
  public static volatile int gh$683;
  public static volatile int gh$684;
  public static volatile int gh$685;
  public static volatile int gh$686;
  public static volatile int gh$687;
  public static volatile int gh$688;
  public static volatile int gh$689;
  public static volatile int gh$690;
  public static volatile int gh$691;
  public static volatile int gh$692;
  public static volatile int gh$693;
  public static volatile int gh$694;
  public static volatile int gh$695;
  public static volatile int gh$696;
  public static volatile int gh$697;
  public static volatile int gh$698;
  public static volatile int gh$699;
  public static volatile int gh$700;
  public static volatile int gh$701;
  public static volatile int gh$702;
  public static volatile int gh$703;
  public static volatile int gh$704;
  public static volatile int gh$705;
  public static volatile int gh$706;
  public static volatile int gh$707;
  public static volatile int gh$708;
  public static volatile int gh$709;
  public static volatile int gh$710;
  public static volatile int gh$711;
  public static volatile int gh$712;
  public static volatile int gh$713;
  public static volatile int gh$714;
  public static volatile int gh$715;
  public static volatile int gh$716;
  public static volatile int gh$717;
  public static volatile int gh$718;
  public static volatile int gh$719;
  public static volatile int gh$720;
  public static volatile int gh$721;
  public static volatile int gh$722;
  public static volatile int gh$723;
  public static volatile int gh$724;
  public static volatile int gh$725;
  public static volatile int gh$726;
  public static volatile int gh$727;
  public static volatile int gh$728;
  public static volatile int gh$729;
  public static volatile int gh$730;
  public static volatile int gh$731;
  public static volatile int gh$732;
  public static volatile int gh$733;
  public static volatile int gh$734;
  public static volatile int gh$735;
  public static volatile int gh$736;
  public static volatile int gh$737;
  public static volatile int gh$738;
  public static volatile int gh$739;
  public static volatile int gh$740;
  public static volatile int gh$741;
  public static volatile int gh$742;
  public static volatile int gh$743;
  public static volatile int gh$744;
  public static volatile int gh$745;
  public static volatile int gh$746;
  public static volatile int gh$747;
  public static volatile int gh$748;
  public static volatile int gh$749;
  public static volatile int gh$750;
  public static volatile int gh$751;
  public static volatile int gh$752;
  public static volatile int gh$753;
  public static volatile int gh$754;
  public static volatile int gh$755;
  public static volatile int gh$756;
  public static volatile int gh$757;
  public static volatile int gh$758;
  public static volatile int gh$759;
  public static volatile int gh$760;
  public static volatile int gh$761;
  public static volatile int gh$762;
  public static volatile int gh$763;
  public static volatile int gh$764;
  public static volatile int gh$765;
  public static volatile int gh$766;
  public static volatile int gh$767;
  public static volatile int gh$768;
  public static volatile int gh$769;
  public static volatile int gh$770;
  public static volatile int gh$771;
  public static volatile int gh$772;
  public static volatile int gh$773;
  public static volatile int gh$774;
  public static volatile int gh$775;
  public static volatile int gh$776;
  public static volatile int gh$777;
  public static volatile int gh$778;
  public static volatile int gh$779;
  public static volatile int gh$780;
  public static volatile int gh$781;
  public static volatile int gh$782;
  public static volatile int gh$783;
  public static volatile int gh$784;
  public static volatile int gh$785;
  public static volatile int gh$786;
  public static volatile int gh$787;
  public static volatile int gh$788;
  public static volatile int gh$789;
  public static volatile int gh$790;
  public static volatile int gh$791;
  public static volatile int gh$792;
  public static volatile int gh$793;
  public static volatile int gh$794;
  public static volatile int gh$795;
  public static volatile int gh$796;
  public static volatile int gh$797;
  public static volatile int gh$798;
  public static volatile int gh$799;
  public static volatile int gh$800;
  public static volatile int gh$801;
  public static volatile int gh$802;
  public static volatile int gh$803;
  public static volatile int gh$804;
  public static volatile int gh$805;
  public static volatile int gh$806;
  public static volatile int gh$807;
  public static volatile int gh$808;
  public static volatile int gh$809;
  public static volatile int gh$810;
  public static volatile int gh$811;
  public static volatile int gh$812;
  public static volatile int gh$813;
  public static volatile int gh$814;
  public static volatile int gh$815;
  public static volatile int gh$816;
  public static volatile int gh$817;
  public static volatile int gh$818;
  public static volatile int gh$819;
  public static volatile int gh$820;
  public static volatile int gh$821;
  public static volatile int gh$822;
  public static volatile int gh$823;
  public static volatile int gh$824;
  public static volatile int gh$825;
  public static volatile int gh$826;
  public static volatile int gh$827;
  public static volatile int gh$828;
  public static volatile int gh$829;
  public static volatile int gh$830;
  public static volatile int gh$831;
  public static volatile int gh$832;
  public static volatile int gh$833;
  public static volatile int gh$834;
  public static volatile int gh$835;
  public static volatile int gh$836;
  public static volatile int gh$837;
  public static volatile int gh$838;
  public static volatile int gh$839;
  public static volatile int gh$840;
  public static volatile int gh$841;
  public static volatile int gh$842;
  public static volatile int gh$843;
  public static volatile int gh$844;
  public static volatile int gh$845;
  public static volatile int gh$846;
  public static volatile int gh$847;
  public static volatile int gh$848;
  public static volatile int gh$849;
  public static volatile int gh$850;
  public static volatile int gh$851;
  public static volatile int gh$852;
  public static volatile int gh$853;
  public static volatile int gh$854;
  public static volatile int gh$855;
  public static volatile int gh$856;
  public static volatile int gh$857;
  public static volatile int gh$858;
  public static volatile int gh$859;
  public static volatile int gh$860;
  public static volatile int gh$861;
  public static volatile int gh$862;
  public static volatile int gh$863;
  public static volatile int gh$864;
  public static volatile int gh$865;
  public static volatile int gh$866;
  public static volatile int gh$867;
  public static volatile int gh$868;
  public static volatile int gh$869;
  public static volatile int gh$870;
  public static volatile int gh$871;
  public static volatile int gh$872;
  public static volatile int gh$873;
  public static volatile int gh$874;
  public static volatile int gh$875;
  public static volatile int gh$876;
  public static volatile int gh$877;
  public static volatile int gh$878;
  public static volatile int gh$879;
  public static volatile int gh$880;
  public static volatile int gh$881;
  public static volatile int gh$882;
  public static volatile int gh$883;
  public static volatile int gh$884;
  public static volatile int gh$885;
  public static volatile int gh$886;
  public static volatile int gh$887;
  public static volatile int gh$888;
  public static volatile int gh$889;
  public static volatile int gh$890;
  public static volatile int gh$891;
  public static volatile int gh$892;
  public static volatile int gh$893;
  public static volatile int gh$894;
  public static volatile int gh$895;
  public static volatile int gh$896;
  public static volatile int gh$897;
  public static volatile int gh$898;
  public static volatile int gh$899;
  public static volatile int gh$900;
  public static volatile int gh$901;
  public static volatile int gh$902;
  public static volatile int gh$903;
  public static volatile int gh$904;
  public static volatile int gh$905;
  public static volatile int gh$906;
  public static volatile int gh$907;
  public static volatile int gh$908;
  public static volatile int gh$909;
  public static volatile int gh$910;
  public static volatile int gh$911;
  public static volatile int gh$912;
  public static volatile int gh$913;
  public static volatile int gh$914;
  public static volatile int gh$915;
  public static volatile int gh$916;
  public static volatile int gh$917;
  public static volatile int gh$918;
  public static volatile int gh$919;
  public static volatile int gh$920;
  public static volatile int gh$921;
  public static volatile int gh$922;
  public static volatile int gh$923;
  public static volatile int gh$924;
  public static volatile int gh$925;
  public static volatile int gh$926;
  public static volatile int gh$927;
  public static volatile int gh$928;
  public static volatile int gh$929;
  public static volatile int gh$930;
  public static volatile int gh$931;
  public static volatile int gh$932;
  public static volatile int gh$933;
  public static volatile int gh$934;
  public static volatile int gh$935;
  public static volatile int gh$936;
  public static volatile int gh$937;
  public static volatile int gh$938;
  public static volatile int gh$939;
  public static volatile int gh$940;
  public static volatile int gh$941;
  public static volatile int gh$942;
  public static volatile int gh$943;
  public static volatile int gh$944;
  public static volatile int gh$945;
  public static volatile int gh$946;
  public static volatile int gh$947;
  public static volatile int gh$948;
  public static volatile int gh$949;
  public static volatile int gh$950;
  public static volatile int gh$951;
  public static volatile int gh$952;
  public static volatile int gh$953;
  public static volatile int gh$954;
  public static volatile int gh$955;
  public static volatile int gh$956;
  public static volatile int gh$957;
  public static volatile int gh$958;
  public static volatile int gh$959;
  public static volatile int gh$960;
  public static volatile int gh$961;
  public static volatile int gh$962;
  public static volatile int gh$963;
  public static volatile int gh$964;
  public static volatile int gh$965;
  public static volatile int gh$966;
  public static volatile int gh$967;
  public static volatile int gh$968;
  public static volatile int gh$969;
  public static volatile int gh$970;
  public static volatile int gh$971;
  public static volatile int gh$972;
  public static volatile int gh$973;
  public static volatile int gh$974;
  public static volatile int gh$975;
  public static volatile int gh$976;
  public static volatile int gh$977;
  public static volatile int gh$978;
  public static volatile int gh$979;
  public static volatile int gh$980;
  public static volatile int gh$981;
  public static volatile int gh$982;
  public static volatile int gh$983;
  public static volatile int gh$984;
  public static volatile int gh$985;
  public static volatile int gh$986;
  public static volatile int gh$987;
  public static volatile int gh$988;
  public static volatile int gh$989;
  public static volatile int gh$990;
  public static volatile int gh$991;
  public static volatile int gh$992;
  public static volatile int gh$993;
  public static volatile int gh$994;
  public static volatile int gh$995;
  public static volatile int gh$996;
  public static volatile int gh$997;
  public static volatile int gh$998;
  /**
   * Last of the numbered fields, giving indices 0 to 999 inclusive and therefore 1000 slots.
   * Growing the set means declaring gh$1000 and onward in unbroken sequence, since every index in
   * the range is expected to form a valid name.
   */
  public static volatile int gh$999;



  // CODE METHODS -------------------------------------------------------------------------------------------------------------------------------------------

  public static native void ri(Thread t, short at, short rt);

  /**
   * Declared native, like the three-argument method above it, so neither has a Java body and the
   * class compiles without any implementation. A call made before a native implementation has been
   * loaded or registered for this class throws UnsatisfiedLinkError. The short parameter limits
   * the value a caller can pass to the range -32768 through 32767, so a larger int must be
   * narrowed with a cast before the call, and that cast silently drops the high bits.
   */
  public static native void rd(Thread t, short rt);

}
