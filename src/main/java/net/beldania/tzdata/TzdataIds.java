/*
 * Declares 475 named int constants, grouped in a nested class Raw, each giving the resource id of
 * one raw tzdata file. The values form one unbroken run that starts at 0x7f0d0000 and rises by one
 * per constant down to 0x7f0d01da. The constants appear in ascending ASCII order of name, so a
 * name's position in the list is also its offset from the base value. Nothing here has methods or
 * mutable state; other code reads the fields by name. Because every field is a static final int
 * with a constant initializer, Java inlines the value into each class that reads it, so any change
 * to a value needs those readers recompiled.
 */
package net.beldania.tzdata;

/**
 * Resource ids of the raw tzdata files.
 */
public final class TzdataIds {
    /**
     * Holds every id as a static member, so callers reach a value as TzdataIds.Raw.<name> without
     * creating an instance of either class. The nested class adds no logic and no state; it only
     * groups the fields under one qualifier. All 475 values are distinct, because each is exactly
     * one more than the one above it. That lets any of them serve as a map key or as a case label
     * in a switch without collisions, since switch labels accept compile-time int constants.
     */
    public static final class Raw {
        /**
         * First entry and base of the run: its offset is zero, so its value is 0x7f0d0000 itself.
         * Every later value is this base plus the entry's index in the list. For example, the
         * fifth entry, africa_asmara, has index 4 and value 0x7f0d0004. In decimal the base is
         * 2,131,558,400. The high bit is clear, so the base and every value after it are positive
         * ints.
         */
        public static final int joda_time_android_tzdata_africa_abidjan = 0x7f0d0000;
        /**
         * Each step down the list adds exactly one: abidjan is 0x7f0d0000 and accra is 0x7f0d0001.
         * Names are compared character by character in ASCII order, so "abidjan" comes before
         * "accra" because 'b' sorts before 'c' at the second letter. A new constant that reuses a
         * value already in this run would make two names resolve to the same id. The next unused
         * value after the last entry is 0x7f0d01db.
         */
        public static final int joda_time_android_tzdata_africa_accra = 0x7f0d0001;
        public static final int joda_time_android_tzdata_africa_addis_ababa = 0x7f0d0002;
        public static final int joda_time_android_tzdata_africa_algiers = 0x7f0d0003;
        public static final int joda_time_android_tzdata_africa_asmara = 0x7f0d0004;
        /**
         * asmara and asmera differ by one letter and are kept as two separate constants with
         * adjacent values 0x7f0d0004 and 0x7f0d0005. Nothing in the class links the two names or
         * treats one as a copy of the other. Code that picks a constant by name gets whichever of
         * the two it names, and each one has its own value.
         */
        public static final int joda_time_android_tzdata_africa_asmera = 0x7f0d0005;
        public static final int joda_time_android_tzdata_africa_bamako = 0x7f0d0006;
        public static final int joda_time_android_tzdata_africa_bangui = 0x7f0d0007;
        public static final int joda_time_android_tzdata_africa_banjul = 0x7f0d0008;
        public static final int joda_time_android_tzdata_africa_bissau = 0x7f0d0009;
        public static final int joda_time_android_tzdata_africa_blantyre = 0x7f0d000a;
        public static final int joda_time_android_tzdata_africa_brazzaville = 0x7f0d000b;
        public static final int joda_time_android_tzdata_africa_bujumbura = 0x7f0d000c;
        public static final int joda_time_android_tzdata_africa_cairo = 0x7f0d000d;
        public static final int joda_time_android_tzdata_africa_casablanca = 0x7f0d000e;
        public static final int joda_time_android_tzdata_africa_ceuta = 0x7f0d000f;
        public static final int joda_time_android_tzdata_africa_conakry = 0x7f0d0010;
        public static final int joda_time_android_tzdata_africa_dakar = 0x7f0d0011;
        /**
         * Names with spaces or several words keep one underscore between words. dar_es_salaam
         * therefore sorts by the full string "dar_es_salaam", and it lands after "dakar" because
         * 'r' sorts above 'k' at the third letter. Every name uses only lowercase letters, digits
         * and underscores, which keeps each one a legal Java identifier.
         */
        public static final int joda_time_android_tzdata_africa_dar_es_salaam = 0x7f0d0012;
        public static final int joda_time_android_tzdata_africa_djibouti = 0x7f0d0013;
        public static final int joda_time_android_tzdata_africa_douala = 0x7f0d0014;
        public static final int joda_time_android_tzdata_africa_el_aaiun = 0x7f0d0015;
        public static final int joda_time_android_tzdata_africa_freetown = 0x7f0d0016;
        public static final int joda_time_android_tzdata_africa_gaborone = 0x7f0d0017;
        public static final int joda_time_android_tzdata_africa_harare = 0x7f0d0018;
        public static final int joda_time_android_tzdata_africa_johannesburg = 0x7f0d0019;
        public static final int joda_time_android_tzdata_africa_juba = 0x7f0d001a;
        public static final int joda_time_android_tzdata_africa_kampala = 0x7f0d001b;
        public static final int joda_time_android_tzdata_africa_khartoum = 0x7f0d001c;
        public static final int joda_time_android_tzdata_africa_kigali = 0x7f0d001d;
        public static final int joda_time_android_tzdata_africa_kinshasa = 0x7f0d001e;
        public static final int joda_time_android_tzdata_africa_lagos = 0x7f0d001f;
        public static final int joda_time_android_tzdata_africa_libreville = 0x7f0d0020;
        public static final int joda_time_android_tzdata_africa_lome = 0x7f0d0021;
        public static final int joda_time_android_tzdata_africa_luanda = 0x7f0d0022;
        public static final int joda_time_android_tzdata_africa_lubumbashi = 0x7f0d0023;
        public static final int joda_time_android_tzdata_africa_lusaka = 0x7f0d0024;
        public static final int joda_time_android_tzdata_africa_malabo = 0x7f0d0025;
        public static final int joda_time_android_tzdata_africa_maputo = 0x7f0d0026;
        public static final int joda_time_android_tzdata_africa_maseru = 0x7f0d0027;
        public static final int joda_time_android_tzdata_africa_mbabane = 0x7f0d0028;
        public static final int joda_time_android_tzdata_africa_mogadishu = 0x7f0d0029;
        public static final int joda_time_android_tzdata_africa_monrovia = 0x7f0d002a;
        public static final int joda_time_android_tzdata_africa_nairobi = 0x7f0d002b;
        public static final int joda_time_android_tzdata_africa_ndjamena = 0x7f0d002c;
        public static final int joda_time_android_tzdata_africa_niamey = 0x7f0d002d;
        public static final int joda_time_android_tzdata_africa_nouakchott = 0x7f0d002e;
        public static final int joda_time_android_tzdata_africa_ouagadougou = 0x7f0d002f;
        public static final int joda_time_android_tzdata_africa_porto_novo = 0x7f0d0030;
        public static final int joda_time_android_tzdata_africa_sao_tome = 0x7f0d0031;
        public static final int joda_time_android_tzdata_africa_timbuktu = 0x7f0d0032;
        public static final int joda_time_android_tzdata_africa_tripoli = 0x7f0d0033;
        public static final int joda_time_android_tzdata_africa_tunis = 0x7f0d0034;
        public static final int joda_time_android_tzdata_africa_windhoek = 0x7f0d0035;
        /**
         * The america_ group starts here at offset 0x36, which is 54. So the africa_ group above
         * holds exactly 54 constants, from 0x7f0d0000 through 0x7f0d0035. The america_ group runs
         * to 0x7f0d00cc, a span of 0xcc − 0x36 + 1 = 151 entries, the largest group in the class.
         */
        public static final int joda_time_android_tzdata_america_adak = 0x7f0d0036;
        public static final int joda_time_android_tzdata_america_anchorage = 0x7f0d0037;
        public static final int joda_time_android_tzdata_america_anguilla = 0x7f0d0038;
        public static final int joda_time_android_tzdata_america_antigua = 0x7f0d0039;
        public static final int joda_time_android_tzdata_america_araguaina = 0x7f0d003a;
        /**
         * Some names have three or more segments after the shared prefix, such as
         * america_argentina_buenos_aires. They sort as plain strings, so "argentina" falls after
         * "araguaina" because 'g' sorts above 'a' at the third letter. The nested segment does not
         * form a separate range: these entries sit inside the america_ block, and their values
         * simply continue the same count.
         */
        public static final int joda_time_android_tzdata_america_argentina_buenos_aires = 0x7f0d003b;
        public static final int joda_time_android_tzdata_america_argentina_catamarca = 0x7f0d003c;
        public static final int joda_time_android_tzdata_america_argentina_comodrivadavia = 0x7f0d003d;
        public static final int joda_time_android_tzdata_america_argentina_cordoba = 0x7f0d003e;
        public static final int joda_time_android_tzdata_america_argentina_jujuy = 0x7f0d003f;
        public static final int joda_time_android_tzdata_america_argentina_la_rioja = 0x7f0d0040;
        public static final int joda_time_android_tzdata_america_argentina_mendoza = 0x7f0d0041;
        public static final int joda_time_android_tzdata_america_argentina_rio_gallegos = 0x7f0d0042;
        public static final int joda_time_android_tzdata_america_argentina_salta = 0x7f0d0043;
        public static final int joda_time_android_tzdata_america_argentina_san_juan = 0x7f0d0044;
        public static final int joda_time_android_tzdata_america_argentina_san_luis = 0x7f0d0045;
        public static final int joda_time_android_tzdata_america_argentina_tucuman = 0x7f0d0046;
        public static final int joda_time_android_tzdata_america_argentina_ushuaia = 0x7f0d0047;
        public static final int joda_time_android_tzdata_america_aruba = 0x7f0d0048;
        public static final int joda_time_android_tzdata_america_asuncion = 0x7f0d0049;
        public static final int joda_time_android_tzdata_america_atikokan = 0x7f0d004a;
        /**
         * bahia (0x7f0d004b) comes directly before bahia_banderas (0x7f0d004c). In ASCII order a
         * string sorts before any longer string that starts with it, so a shorter name always
         * precedes its extensions. The same rule orders est before est5edt and mst before mst7mdt
         * further down.
         */
        public static final int joda_time_android_tzdata_america_bahia = 0x7f0d004b;
        public static final int joda_time_android_tzdata_america_bahia_banderas = 0x7f0d004c;
        public static final int joda_time_android_tzdata_america_barbados = 0x7f0d004d;
        public static final int joda_time_android_tzdata_america_belem = 0x7f0d004e;
        public static final int joda_time_android_tzdata_america_belize = 0x7f0d004f;
        public static final int joda_time_android_tzdata_america_blanc_sablon = 0x7f0d0050;
        public static final int joda_time_android_tzdata_america_boa_vista = 0x7f0d0051;
        public static final int joda_time_android_tzdata_america_bogota = 0x7f0d0052;
        public static final int joda_time_android_tzdata_america_boise = 0x7f0d0053;
        public static final int joda_time_android_tzdata_america_cambridge_bay = 0x7f0d0054;
        public static final int joda_time_android_tzdata_america_campo_grande = 0x7f0d0055;
        public static final int joda_time_android_tzdata_america_cancun = 0x7f0d0056;
        public static final int joda_time_android_tzdata_america_caracas = 0x7f0d0057;
        public static final int joda_time_android_tzdata_america_cayenne = 0x7f0d0058;
        public static final int joda_time_android_tzdata_america_cayman = 0x7f0d0059;
        public static final int joda_time_android_tzdata_america_chicago = 0x7f0d005a;
        public static final int joda_time_android_tzdata_america_chihuahua = 0x7f0d005b;
        public static final int joda_time_android_tzdata_america_coral_harbour = 0x7f0d005c;
        public static final int joda_time_android_tzdata_america_costa_rica = 0x7f0d005d;
        public static final int joda_time_android_tzdata_america_creston = 0x7f0d005e;
        public static final int joda_time_android_tzdata_america_cuiaba = 0x7f0d005f;
        public static final int joda_time_android_tzdata_america_curacao = 0x7f0d0060;
        public static final int joda_time_android_tzdata_america_danmarkshavn = 0x7f0d0061;
        public static final int joda_time_android_tzdata_america_dawson = 0x7f0d0062;
        public static final int joda_time_android_tzdata_america_dawson_creek = 0x7f0d0063;
        public static final int joda_time_android_tzdata_america_denver = 0x7f0d0064;
        public static final int joda_time_android_tzdata_america_detroit = 0x7f0d0065;
        public static final int joda_time_android_tzdata_america_dominica = 0x7f0d0066;
        public static final int joda_time_android_tzdata_america_edmonton = 0x7f0d0067;
        public static final int joda_time_android_tzdata_america_eirunepe = 0x7f0d0068;
        public static final int joda_time_android_tzdata_america_el_salvador = 0x7f0d0069;
        public static final int joda_time_android_tzdata_america_ensenada = 0x7f0d006a;
        public static final int joda_time_android_tzdata_america_fortaleza = 0x7f0d006b;
        public static final int joda_time_android_tzdata_america_glace_bay = 0x7f0d006c;
        public static final int joda_time_android_tzdata_america_godthab = 0x7f0d006d;
        public static final int joda_time_android_tzdata_america_goose_bay = 0x7f0d006e;
        public static final int joda_time_android_tzdata_america_grand_turk = 0x7f0d006f;
        public static final int joda_time_android_tzdata_america_grenada = 0x7f0d0070;
        public static final int joda_time_android_tzdata_america_guadeloupe = 0x7f0d0071;
        public static final int joda_time_android_tzdata_america_guatemala = 0x7f0d0072;
        public static final int joda_time_android_tzdata_america_guayaquil = 0x7f0d0073;
        public static final int joda_time_android_tzdata_america_guyana = 0x7f0d0074;
        public static final int joda_time_android_tzdata_america_halifax = 0x7f0d0075;
        public static final int joda_time_android_tzdata_america_havana = 0x7f0d0076;
        public static final int joda_time_android_tzdata_america_hermosillo = 0x7f0d0077;
        /**
         * The indiana_ entries, indianapolis through winamac, occupy 0x7f0d0078 to 0x7f0d007f,
         * eight consecutive values. They sort ahead of america_inuvik because "ind" sorts below
         * "inu". Segments after the region do not start their own numbering; these values continue
         * the america_ count.
         */
        public static final int joda_time_android_tzdata_america_indiana_indianapolis = 0x7f0d0078;
        public static final int joda_time_android_tzdata_america_indiana_knox = 0x7f0d0079;
        public static final int joda_time_android_tzdata_america_indiana_marengo = 0x7f0d007a;
        public static final int joda_time_android_tzdata_america_indiana_petersburg = 0x7f0d007b;
        public static final int joda_time_android_tzdata_america_indiana_tell_city = 0x7f0d007c;
        public static final int joda_time_android_tzdata_america_indiana_vevay = 0x7f0d007d;
        public static final int joda_time_android_tzdata_america_indiana_vincennes = 0x7f0d007e;
        public static final int joda_time_android_tzdata_america_indiana_winamac = 0x7f0d007f;
        public static final int joda_time_android_tzdata_america_inuvik = 0x7f0d0080;
        public static final int joda_time_android_tzdata_america_iqaluit = 0x7f0d0081;
        public static final int joda_time_android_tzdata_america_jamaica = 0x7f0d0082;
        public static final int joda_time_android_tzdata_america_juneau = 0x7f0d0083;
        public static final int joda_time_android_tzdata_america_kentucky_louisville = 0x7f0d0084;
        public static final int joda_time_android_tzdata_america_kentucky_monticello = 0x7f0d0085;
        public static final int joda_time_android_tzdata_america_kralendijk = 0x7f0d0086;
        public static final int joda_time_android_tzdata_america_la_paz = 0x7f0d0087;
        public static final int joda_time_android_tzdata_america_lima = 0x7f0d0088;
        public static final int joda_time_android_tzdata_america_los_angeles = 0x7f0d0089;
        public static final int joda_time_android_tzdata_america_lower_princes = 0x7f0d008a;
        public static final int joda_time_android_tzdata_america_maceio = 0x7f0d008b;
        public static final int joda_time_android_tzdata_america_managua = 0x7f0d008c;
        public static final int joda_time_android_tzdata_america_manaus = 0x7f0d008d;
        public static final int joda_time_android_tzdata_america_marigot = 0x7f0d008e;
        public static final int joda_time_android_tzdata_america_martinique = 0x7f0d008f;
        public static final int joda_time_android_tzdata_america_matamoros = 0x7f0d0090;
        public static final int joda_time_android_tzdata_america_mazatlan = 0x7f0d0091;
        public static final int joda_time_android_tzdata_america_menominee = 0x7f0d0092;
        public static final int joda_time_android_tzdata_america_merida = 0x7f0d0093;
        public static final int joda_time_android_tzdata_america_metlakatla = 0x7f0d0094;
        public static final int joda_time_android_tzdata_america_mexico_city = 0x7f0d0095;
        public static final int joda_time_android_tzdata_america_miquelon = 0x7f0d0096;
        public static final int joda_time_android_tzdata_america_moncton = 0x7f0d0097;
        public static final int joda_time_android_tzdata_america_monterrey = 0x7f0d0098;
        public static final int joda_time_android_tzdata_america_montevideo = 0x7f0d0099;
        public static final int joda_time_android_tzdata_america_montreal = 0x7f0d009a;
        public static final int joda_time_android_tzdata_america_montserrat = 0x7f0d009b;
        public static final int joda_time_android_tzdata_america_nassau = 0x7f0d009c;
        public static final int joda_time_android_tzdata_america_new_york = 0x7f0d009d;
        public static final int joda_time_android_tzdata_america_nipigon = 0x7f0d009e;
        public static final int joda_time_android_tzdata_america_nome = 0x7f0d009f;
        public static final int joda_time_android_tzdata_america_noronha = 0x7f0d00a0;
        /**
         * The three north_dakota_ entries take 0x7f0d00a1 to 0x7f0d00a3 and sit between noronha
         * and ojinaga. "nor" is shared, and 'o' in "noronha" sorts below 't' in "north", so
         * noronha comes first. Their place comes only from string order, not from any separate
         * grouping.
         */
        public static final int joda_time_android_tzdata_america_north_dakota_beulah = 0x7f0d00a1;
        public static final int joda_time_android_tzdata_america_north_dakota_center = 0x7f0d00a2;
        public static final int joda_time_android_tzdata_america_north_dakota_new_salem = 0x7f0d00a3;
        public static final int joda_time_android_tzdata_america_ojinaga = 0x7f0d00a4;
        public static final int joda_time_android_tzdata_america_panama = 0x7f0d00a5;
        public static final int joda_time_android_tzdata_america_pangnirtung = 0x7f0d00a6;
        public static final int joda_time_android_tzdata_america_paramaribo = 0x7f0d00a7;
        public static final int joda_time_android_tzdata_america_phoenix = 0x7f0d00a8;
        public static final int joda_time_android_tzdata_america_port_au_prince = 0x7f0d00a9;
        public static final int joda_time_android_tzdata_america_port_of_spain = 0x7f0d00aa;
        /**
         * port_au_prince, port_of_spain and porto_velho show how underscores sort. Underscore is
         * 0x5F in ASCII, below every lowercase letter (0x61 to 0x7A). So "port_" sorts before
         * "porto", and both port_ names come ahead of porto_velho, whose value is 0x7f0d00ab.
         */
        public static final int joda_time_android_tzdata_america_porto_velho = 0x7f0d00ab;
        public static final int joda_time_android_tzdata_america_puerto_rico = 0x7f0d00ac;
        public static final int joda_time_android_tzdata_america_rainy_river = 0x7f0d00ad;
        public static final int joda_time_android_tzdata_america_rankin_inlet = 0x7f0d00ae;
        public static final int joda_time_android_tzdata_america_recife = 0x7f0d00af;
        public static final int joda_time_android_tzdata_america_regina = 0x7f0d00b0;
        public static final int joda_time_android_tzdata_america_resolute = 0x7f0d00b1;
        public static final int joda_time_android_tzdata_america_rio_branco = 0x7f0d00b2;
        public static final int joda_time_android_tzdata_america_rosario = 0x7f0d00b3;
        /**
         * santa_isabel (0x7f0d00b4) precedes santarem (0x7f0d00b5) for the same reason: at the
         * sixth character, '_' sorts below 'r'. Keep this in mind before placing a new name by
         * eye. Alphabetical order that treats the underscore as a space or ignores it would put
         * names in a different order than the one used here.
         */
        public static final int joda_time_android_tzdata_america_santa_isabel = 0x7f0d00b4;
        public static final int joda_time_android_tzdata_america_santarem = 0x7f0d00b5;
        public static final int joda_time_android_tzdata_america_santiago = 0x7f0d00b6;
        public static final int joda_time_android_tzdata_america_santo_domingo = 0x7f0d00b7;
        public static final int joda_time_android_tzdata_america_sao_paulo = 0x7f0d00b8;
        public static final int joda_time_android_tzdata_america_scoresbysund = 0x7f0d00b9;
        public static final int joda_time_android_tzdata_america_sitka = 0x7f0d00ba;
        public static final int joda_time_android_tzdata_america_st_barthelemy = 0x7f0d00bb;
        public static final int joda_time_android_tzdata_america_st_johns = 0x7f0d00bc;
        public static final int joda_time_android_tzdata_america_st_kitts = 0x7f0d00bd;
        public static final int joda_time_android_tzdata_america_st_lucia = 0x7f0d00be;
        public static final int joda_time_android_tzdata_america_st_thomas = 0x7f0d00bf;
        public static final int joda_time_android_tzdata_america_st_vincent = 0x7f0d00c0;
        public static final int joda_time_android_tzdata_america_swift_current = 0x7f0d00c1;
        public static final int joda_time_android_tzdata_america_tegucigalpa = 0x7f0d00c2;
        public static final int joda_time_android_tzdata_america_thule = 0x7f0d00c3;
        public static final int joda_time_android_tzdata_america_thunder_bay = 0x7f0d00c4;
        public static final int joda_time_android_tzdata_america_tijuana = 0x7f0d00c5;
        public static final int joda_time_android_tzdata_america_toronto = 0x7f0d00c6;
        public static final int joda_time_android_tzdata_america_tortola = 0x7f0d00c7;
        public static final int joda_time_android_tzdata_america_vancouver = 0x7f0d00c8;
        public static final int joda_time_android_tzdata_america_whitehorse = 0x7f0d00c9;
        public static final int joda_time_android_tzdata_america_winnipeg = 0x7f0d00ca;
        public static final int joda_time_android_tzdata_america_yakutat = 0x7f0d00cb;
        public static final int joda_time_android_tzdata_america_yellowknife = 0x7f0d00cc;
        /**
         * antarctica_ begins at 0x7f0d00cd, offset 205, which matches the 54 africa_ entries plus
         * the 151 america_ entries above it. The group has 12 constants and ends at 0x7f0d00d8.
         * The group offsets can be used as a quick check: the offset of each group's first entry
         * equals the count of all entries before it.
         */
        public static final int joda_time_android_tzdata_antarctica_casey = 0x7f0d00cd;
        public static final int joda_time_android_tzdata_antarctica_davis = 0x7f0d00ce;
        public static final int joda_time_android_tzdata_antarctica_dumontdurville = 0x7f0d00cf;
        public static final int joda_time_android_tzdata_antarctica_macquarie = 0x7f0d00d0;
        public static final int joda_time_android_tzdata_antarctica_mawson = 0x7f0d00d1;
        public static final int joda_time_android_tzdata_antarctica_mcmurdo = 0x7f0d00d2;
        public static final int joda_time_android_tzdata_antarctica_palmer = 0x7f0d00d3;
        public static final int joda_time_android_tzdata_antarctica_rothera = 0x7f0d00d4;
        public static final int joda_time_android_tzdata_antarctica_south_pole = 0x7f0d00d5;
        public static final int joda_time_android_tzdata_antarctica_syowa = 0x7f0d00d6;
        public static final int joda_time_android_tzdata_antarctica_troll = 0x7f0d00d7;
        public static final int joda_time_android_tzdata_antarctica_vostok = 0x7f0d00d8;
        /**
         * asia_ starts at offset 0xd9, which is 217, and runs through 0x7f0d012d. That is 0x12d −
         * 0xd9 + 1 = 85 constants. This group holds the point where the run's low byte wraps from
         * 0xff to 0x100.
         */
        public static final int joda_time_android_tzdata_asia_aden = 0x7f0d00d9;
        public static final int joda_time_android_tzdata_asia_almaty = 0x7f0d00da;
        public static final int joda_time_android_tzdata_asia_amman = 0x7f0d00db;
        public static final int joda_time_android_tzdata_asia_anadyr = 0x7f0d00dc;
        public static final int joda_time_android_tzdata_asia_aqtau = 0x7f0d00dd;
        public static final int joda_time_android_tzdata_asia_aqtobe = 0x7f0d00de;
        public static final int joda_time_android_tzdata_asia_ashgabat = 0x7f0d00df;
        public static final int joda_time_android_tzdata_asia_baghdad = 0x7f0d00e0;
        public static final int joda_time_android_tzdata_asia_bahrain = 0x7f0d00e1;
        public static final int joda_time_android_tzdata_asia_baku = 0x7f0d00e2;
        public static final int joda_time_android_tzdata_asia_bangkok = 0x7f0d00e3;
        public static final int joda_time_android_tzdata_asia_beirut = 0x7f0d00e4;
        public static final int joda_time_android_tzdata_asia_bishkek = 0x7f0d00e5;
        public static final int joda_time_android_tzdata_asia_brunei = 0x7f0d00e6;
        public static final int joda_time_android_tzdata_asia_chita = 0x7f0d00e7;
        public static final int joda_time_android_tzdata_asia_choibalsan = 0x7f0d00e8;
        /**
         * chongqing and chungking are two separate entries with adjacent values 0x7f0d00e9 and
         * 0x7f0d00ea. The class does not mark either one as an alias, so each name must be looked
         * up on its own. "cho" sorts below "chu" because 'o' comes before 'u'.
         */
        public static final int joda_time_android_tzdata_asia_chongqing = 0x7f0d00e9;
        public static final int joda_time_android_tzdata_asia_chungking = 0x7f0d00ea;
        public static final int joda_time_android_tzdata_asia_colombo = 0x7f0d00eb;
        public static final int joda_time_android_tzdata_asia_damascus = 0x7f0d00ec;
        public static final int joda_time_android_tzdata_asia_dhaka = 0x7f0d00ed;
        public static final int joda_time_android_tzdata_asia_dili = 0x7f0d00ee;
        public static final int joda_time_android_tzdata_asia_dubai = 0x7f0d00ef;
        public static final int joda_time_android_tzdata_asia_dushanbe = 0x7f0d00f0;
        public static final int joda_time_android_tzdata_asia_gaza = 0x7f0d00f1;
        public static final int joda_time_android_tzdata_asia_hanoi = 0x7f0d00f2;
        public static final int joda_time_android_tzdata_asia_harbin = 0x7f0d00f3;
        public static final int joda_time_android_tzdata_asia_hebron = 0x7f0d00f4;
        public static final int joda_time_android_tzdata_asia_ho_chi_minh = 0x7f0d00f5;
        public static final int joda_time_android_tzdata_asia_hong_kong = 0x7f0d00f6;
        public static final int joda_time_android_tzdata_asia_hovd = 0x7f0d00f7;
        public static final int joda_time_android_tzdata_asia_irkutsk = 0x7f0d00f8;
        public static final int joda_time_android_tzdata_asia_istanbul = 0x7f0d00f9;
        public static final int joda_time_android_tzdata_asia_jakarta = 0x7f0d00fa;
        public static final int joda_time_android_tzdata_asia_jayapura = 0x7f0d00fb;
        public static final int joda_time_android_tzdata_asia_jerusalem = 0x7f0d00fc;
        public static final int joda_time_android_tzdata_asia_kabul = 0x7f0d00fd;
        public static final int joda_time_android_tzdata_asia_kamchatka = 0x7f0d00fe;
        /**
         * karachi holds 0x7f0d00ff and the next entry, kashgar, holds 0x7f0d0100. Adding one to
         * 0xff carries into the third hex digit, and the run keeps going without a gap. The values
         * are full 32-bit ints, so there is no byte boundary that resets or limits the count.
         */
        public static final int joda_time_android_tzdata_asia_karachi = 0x7f0d00ff;
        public static final int joda_time_android_tzdata_asia_kashgar = 0x7f0d0100;
        public static final int joda_time_android_tzdata_asia_kathmandu = 0x7f0d0101;
        public static final int joda_time_android_tzdata_asia_khandyga = 0x7f0d0102;
        public static final int joda_time_android_tzdata_asia_kolkata = 0x7f0d0103;
        public static final int joda_time_android_tzdata_asia_krasnoyarsk = 0x7f0d0104;
        public static final int joda_time_android_tzdata_asia_kuala_lumpur = 0x7f0d0105;
        public static final int joda_time_android_tzdata_asia_kuching = 0x7f0d0106;
        public static final int joda_time_android_tzdata_asia_kuwait = 0x7f0d0107;
        public static final int joda_time_android_tzdata_asia_macau = 0x7f0d0108;
        public static final int joda_time_android_tzdata_asia_magadan = 0x7f0d0109;
        public static final int joda_time_android_tzdata_asia_makassar = 0x7f0d010a;
        public static final int joda_time_android_tzdata_asia_manila = 0x7f0d010b;
        public static final int joda_time_android_tzdata_asia_muscat = 0x7f0d010c;
        public static final int joda_time_android_tzdata_asia_nicosia = 0x7f0d010d;
        public static final int joda_time_android_tzdata_asia_novokuznetsk = 0x7f0d010e;
        public static final int joda_time_android_tzdata_asia_novosibirsk = 0x7f0d010f;
        public static final int joda_time_android_tzdata_asia_omsk = 0x7f0d0110;
        public static final int joda_time_android_tzdata_asia_oral = 0x7f0d0111;
        public static final int joda_time_android_tzdata_asia_phnom_penh = 0x7f0d0112;
        public static final int joda_time_android_tzdata_asia_pontianak = 0x7f0d0113;
        public static final int joda_time_android_tzdata_asia_pyongyang = 0x7f0d0114;
        public static final int joda_time_android_tzdata_asia_qatar = 0x7f0d0115;
        public static final int joda_time_android_tzdata_asia_qyzylorda = 0x7f0d0116;
        public static final int joda_time_android_tzdata_asia_rangoon = 0x7f0d0117;
        public static final int joda_time_android_tzdata_asia_riyadh = 0x7f0d0118;
        public static final int joda_time_android_tzdata_asia_sakhalin = 0x7f0d0119;
        public static final int joda_time_android_tzdata_asia_samarkand = 0x7f0d011a;
        public static final int joda_time_android_tzdata_asia_seoul = 0x7f0d011b;
        public static final int joda_time_android_tzdata_asia_shanghai = 0x7f0d011c;
        public static final int joda_time_android_tzdata_asia_singapore = 0x7f0d011d;
        public static final int joda_time_android_tzdata_asia_srednekolymsk = 0x7f0d011e;
        public static final int joda_time_android_tzdata_asia_taipei = 0x7f0d011f;
        public static final int joda_time_android_tzdata_asia_tashkent = 0x7f0d0120;
        public static final int joda_time_android_tzdata_asia_tbilisi = 0x7f0d0121;
        public static final int joda_time_android_tzdata_asia_tehran = 0x7f0d0122;
        /**
         * tel_aviv here is separate from jerusalem above it. Each has its own id, 0x7f0d0123 and
         * 0x7f0d00fc, and the class does not link the two. A caller that holds one name cannot get
         * the other's value from anything in this class.
         */
        public static final int joda_time_android_tzdata_asia_tel_aviv = 0x7f0d0123;
        public static final int joda_time_android_tzdata_asia_thimphu = 0x7f0d0124;
        public static final int joda_time_android_tzdata_asia_tokyo = 0x7f0d0125;
        public static final int joda_time_android_tzdata_asia_ulaanbaatar = 0x7f0d0126;
        public static final int joda_time_android_tzdata_asia_urumqi = 0x7f0d0127;
        public static final int joda_time_android_tzdata_asia_ust_nera = 0x7f0d0128;
        public static final int joda_time_android_tzdata_asia_vientiane = 0x7f0d0129;
        public static final int joda_time_android_tzdata_asia_vladivostok = 0x7f0d012a;
        public static final int joda_time_android_tzdata_asia_yakutsk = 0x7f0d012b;
        public static final int joda_time_android_tzdata_asia_yekaterinburg = 0x7f0d012c;
        public static final int joda_time_android_tzdata_asia_yerevan = 0x7f0d012d;
        /**
         * atlantic_ begins at offset 0x12e, which is 302: 217 entries before asia_ plus asia_'s
         * 85. It holds 11 constants, ending with stanley at 0x7f0d0138. "st_helena" sorts before
         * "stanley" because '_' sorts below 'a' at the third character.
         */
        public static final int joda_time_android_tzdata_atlantic_azores = 0x7f0d012e;
        public static final int joda_time_android_tzdata_atlantic_bermuda = 0x7f0d012f;
        public static final int joda_time_android_tzdata_atlantic_canary = 0x7f0d0130;
        public static final int joda_time_android_tzdata_atlantic_cape_verde = 0x7f0d0131;
        public static final int joda_time_android_tzdata_atlantic_faroe = 0x7f0d0132;
        public static final int joda_time_android_tzdata_atlantic_jan_mayen = 0x7f0d0133;
        public static final int joda_time_android_tzdata_atlantic_madeira = 0x7f0d0134;
        public static final int joda_time_android_tzdata_atlantic_reykjavik = 0x7f0d0135;
        public static final int joda_time_android_tzdata_atlantic_south_georgia = 0x7f0d0136;
        public static final int joda_time_android_tzdata_atlantic_st_helena = 0x7f0d0137;
        public static final int joda_time_android_tzdata_atlantic_stanley = 0x7f0d0138;
        /**
         * australia_ takes 0x7f0d0139 through 0x7f0d0144, twelve entries, offsets 313 to 324.
         * Right after sydney, the names stop starting with a region word and begin the short
         * single-token names such as cet.
         */
        public static final int joda_time_android_tzdata_australia_adelaide = 0x7f0d0139;
        public static final int joda_time_android_tzdata_australia_brisbane = 0x7f0d013a;
        public static final int joda_time_android_tzdata_australia_broken_hill = 0x7f0d013b;
        public static final int joda_time_android_tzdata_australia_currie = 0x7f0d013c;
        public static final int joda_time_android_tzdata_australia_darwin = 0x7f0d013d;
        public static final int joda_time_android_tzdata_australia_eucla = 0x7f0d013e;
        public static final int joda_time_android_tzdata_australia_hobart = 0x7f0d013f;
        public static final int joda_time_android_tzdata_australia_lindeman = 0x7f0d0140;
        public static final int joda_time_android_tzdata_australia_lord_howe = 0x7f0d0141;
        public static final int joda_time_android_tzdata_australia_melbourne = 0x7f0d0142;
        public static final int joda_time_android_tzdata_australia_perth = 0x7f0d0143;
        public static final int joda_time_android_tzdata_australia_sydney = 0x7f0d0144;
        /**
         * cet has no region segment. It is placed only by the string that follows the shared
         * prefix, so "cet" sorts after "australia_sydney" ('c' comes after 'a') and before
         * "etc_gmt". Five such names, cet through est5edt, hold 0x7f0d0145 to 0x7f0d0149, and
         * cst6cdt follows cet because 'e' sorts below 's' at the second letter.
         */
        public static final int joda_time_android_tzdata_cet = 0x7f0d0145;
        public static final int joda_time_android_tzdata_cst6cdt = 0x7f0d0146;
        public static final int joda_time_android_tzdata_eet = 0x7f0d0147;
        public static final int joda_time_android_tzdata_est = 0x7f0d0148;
        public static final int joda_time_android_tzdata_est5edt = 0x7f0d0149;
        /**
         * The etc_ group starts at 0x7f0d014a, offset 330, and has 29 entries up to 0x7f0d0166.
         * etc_gmt, with no suffix, comes first because a string sorts ahead of all longer strings
         * that start with it.
         */
        public static final int joda_time_android_tzdata_etc_gmt = 0x7f0d014a;
        /**
         * The numeric suffixes sort as text, not as numbers. So etc_gmt_1 (0x7f0d014b) is followed
         * by _10, _11, _12, _13 and _14 before _2 appears at 0x7f0d0151. Code that walks these
         * constants in value order gets 1, 10, 11, 12, 13, 14, 2, 3, … rather than 1 through 14.
         */
        public static final int joda_time_android_tzdata_etc_gmt_1 = 0x7f0d014b;
        public static final int joda_time_android_tzdata_etc_gmt_10 = 0x7f0d014c;
        public static final int joda_time_android_tzdata_etc_gmt_11 = 0x7f0d014d;
        public static final int joda_time_android_tzdata_etc_gmt_12 = 0x7f0d014e;
        public static final int joda_time_android_tzdata_etc_gmt_13 = 0x7f0d014f;
        public static final int joda_time_android_tzdata_etc_gmt_14 = 0x7f0d0150;
        public static final int joda_time_android_tzdata_etc_gmt_2 = 0x7f0d0151;
        public static final int joda_time_android_tzdata_etc_gmt_3 = 0x7f0d0152;
        public static final int joda_time_android_tzdata_etc_gmt_4 = 0x7f0d0153;
        public static final int joda_time_android_tzdata_etc_gmt_5 = 0x7f0d0154;
        public static final int joda_time_android_tzdata_etc_gmt_6 = 0x7f0d0155;
        public static final int joda_time_android_tzdata_etc_gmt_7 = 0x7f0d0156;
        public static final int joda_time_android_tzdata_etc_gmt_8 = 0x7f0d0157;
        public static final int joda_time_android_tzdata_etc_gmt_9 = 0x7f0d0158;
        /**
         * etc_gmtplus1 comes after etc_gmt_9 because '_' (0x5F) sorts below 'p' (0x70) at the
         * eighth character. All etc_gmt_ entries therefore come before all etc_gmtplus entries.
         * Within the plus series the same text order holds: 1, 10, 11, 12, then 2 through 9, from
         * 0x7f0d0159 to 0x7f0d0164.
         */
        public static final int joda_time_android_tzdata_etc_gmtplus1 = 0x7f0d0159;
        public static final int joda_time_android_tzdata_etc_gmtplus10 = 0x7f0d015a;
        public static final int joda_time_android_tzdata_etc_gmtplus11 = 0x7f0d015b;
        public static final int joda_time_android_tzdata_etc_gmtplus12 = 0x7f0d015c;
        public static final int joda_time_android_tzdata_etc_gmtplus2 = 0x7f0d015d;
        public static final int joda_time_android_tzdata_etc_gmtplus3 = 0x7f0d015e;
        public static final int joda_time_android_tzdata_etc_gmtplus4 = 0x7f0d015f;
        public static final int joda_time_android_tzdata_etc_gmtplus5 = 0x7f0d0160;
        public static final int joda_time_android_tzdata_etc_gmtplus6 = 0x7f0d0161;
        public static final int joda_time_android_tzdata_etc_gmtplus7 = 0x7f0d0162;
        public static final int joda_time_android_tzdata_etc_gmtplus8 = 0x7f0d0163;
        public static final int joda_time_android_tzdata_etc_gmtplus9 = 0x7f0d0164;
        /**
         * etc_uct and etc_utc differ only in letter order and get separate values, 0x7f0d0165 and
         * 0x7f0d0166. "uc" sorts below "ut", so uct comes first. The class does not make either
         * name an alias of the other.
         */
        public static final int joda_time_android_tzdata_etc_uct = 0x7f0d0165;
        public static final int joda_time_android_tzdata_etc_utc = 0x7f0d0166;
        /**
         * europe_ starts at offset 0x167, which is 359, and runs to 0x7f0d01a1, 59 entries in all.
         * Its first value follows directly from the 29 etc_ entries that end at 0x7f0d0166.
         */
        public static final int joda_time_android_tzdata_europe_amsterdam = 0x7f0d0167;
        public static final int joda_time_android_tzdata_europe_andorra = 0x7f0d0168;
        public static final int joda_time_android_tzdata_europe_athens = 0x7f0d0169;
        public static final int joda_time_android_tzdata_europe_belfast = 0x7f0d016a;
        public static final int joda_time_android_tzdata_europe_belgrade = 0x7f0d016b;
        public static final int joda_time_android_tzdata_europe_berlin = 0x7f0d016c;
        public static final int joda_time_android_tzdata_europe_bratislava = 0x7f0d016d;
        public static final int joda_time_android_tzdata_europe_brussels = 0x7f0d016e;
        public static final int joda_time_android_tzdata_europe_bucharest = 0x7f0d016f;
        public static final int joda_time_android_tzdata_europe_budapest = 0x7f0d0170;
        public static final int joda_time_android_tzdata_europe_busingen = 0x7f0d0171;
        public static final int joda_time_android_tzdata_europe_chisinau = 0x7f0d0172;
        public static final int joda_time_android_tzdata_europe_copenhagen = 0x7f0d0173;
        public static final int joda_time_android_tzdata_europe_dublin = 0x7f0d0174;
        public static final int joda_time_android_tzdata_europe_gibraltar = 0x7f0d0175;
        public static final int joda_time_android_tzdata_europe_guernsey = 0x7f0d0176;
        public static final int joda_time_android_tzdata_europe_helsinki = 0x7f0d0177;
        public static final int joda_time_android_tzdata_europe_isle_of_man = 0x7f0d0178;
        /**
         * europe_istanbul (0x7f0d0179) and asia_istanbul (0x7f0d00f9) are two unrelated constants
         * with the same final segment. Likewise europe_nicosia and asia_nicosia are separate. The
         * value of each depends only on its full name, so the region part must be kept when
         * choosing one.
         */
        public static final int joda_time_android_tzdata_europe_istanbul = 0x7f0d0179;
        public static final int joda_time_android_tzdata_europe_jersey = 0x7f0d017a;
        public static final int joda_time_android_tzdata_europe_kaliningrad = 0x7f0d017b;
        public static final int joda_time_android_tzdata_europe_kiev = 0x7f0d017c;
        public static final int joda_time_android_tzdata_europe_lisbon = 0x7f0d017d;
        public static final int joda_time_android_tzdata_europe_ljubljana = 0x7f0d017e;
        public static final int joda_time_android_tzdata_europe_london = 0x7f0d017f;
        public static final int joda_time_android_tzdata_europe_luxembourg = 0x7f0d0180;
        public static final int joda_time_android_tzdata_europe_madrid = 0x7f0d0181;
        public static final int joda_time_android_tzdata_europe_malta = 0x7f0d0182;
        public static final int joda_time_android_tzdata_europe_mariehamn = 0x7f0d0183;
        public static final int joda_time_android_tzdata_europe_minsk = 0x7f0d0184;
        public static final int joda_time_android_tzdata_europe_monaco = 0x7f0d0185;
        public static final int joda_time_android_tzdata_europe_moscow = 0x7f0d0186;
        public static final int joda_time_android_tzdata_europe_nicosia = 0x7f0d0187;
        public static final int joda_time_android_tzdata_europe_oslo = 0x7f0d0188;
        public static final int joda_time_android_tzdata_europe_paris = 0x7f0d0189;
        public static final int joda_time_android_tzdata_europe_podgorica = 0x7f0d018a;
        public static final int joda_time_android_tzdata_europe_prague = 0x7f0d018b;
        public static final int joda_time_android_tzdata_europe_riga = 0x7f0d018c;
        public static final int joda_time_android_tzdata_europe_rome = 0x7f0d018d;
        public static final int joda_time_android_tzdata_europe_samara = 0x7f0d018e;
        public static final int joda_time_android_tzdata_europe_san_marino = 0x7f0d018f;
        public static final int joda_time_android_tzdata_europe_sarajevo = 0x7f0d0190;
        public static final int joda_time_android_tzdata_europe_simferopol = 0x7f0d0191;
        public static final int joda_time_android_tzdata_europe_skopje = 0x7f0d0192;
        public static final int joda_time_android_tzdata_europe_sofia = 0x7f0d0193;
        public static final int joda_time_android_tzdata_europe_stockholm = 0x7f0d0194;
        public static final int joda_time_android_tzdata_europe_tallinn = 0x7f0d0195;
        public static final int joda_time_android_tzdata_europe_tirane = 0x7f0d0196;
        public static final int joda_time_android_tzdata_europe_tiraspol = 0x7f0d0197;
        public static final int joda_time_android_tzdata_europe_uzhgorod = 0x7f0d0198;
        public static final int joda_time_android_tzdata_europe_vaduz = 0x7f0d0199;
        public static final int joda_time_android_tzdata_europe_vatican = 0x7f0d019a;
        public static final int joda_time_android_tzdata_europe_vienna = 0x7f0d019b;
        public static final int joda_time_android_tzdata_europe_vilnius = 0x7f0d019c;
        public static final int joda_time_android_tzdata_europe_volgograd = 0x7f0d019d;
        public static final int joda_time_android_tzdata_europe_warsaw = 0x7f0d019e;
        public static final int joda_time_android_tzdata_europe_zagreb = 0x7f0d019f;
        public static final int joda_time_android_tzdata_europe_zaporozhye = 0x7f0d01a0;
        public static final int joda_time_android_tzdata_europe_zurich = 0x7f0d01a1;
        /**
         * hst has no region segment. It sits between europe_zurich and indian_antananarivo because
         * 'h' falls between 'e' and 'i'. Its value, 0x7f0d01a2, is the one right after the last
         * europe_ entry.
         */
        public static final int joda_time_android_tzdata_hst = 0x7f0d01a2;
        /**
         * The indian_ group has 11 entries, from 0x7f0d01a3 through 0x7f0d01ad. After it come met,
         * mst and mst7mdt at 0x7f0d01ae to 0x7f0d01b0, placed by the same text order as the other
         * single-token names.
         */
        public static final int joda_time_android_tzdata_indian_antananarivo = 0x7f0d01a3;
        public static final int joda_time_android_tzdata_indian_chagos = 0x7f0d01a4;
        public static final int joda_time_android_tzdata_indian_christmas = 0x7f0d01a5;
        public static final int joda_time_android_tzdata_indian_cocos = 0x7f0d01a6;
        public static final int joda_time_android_tzdata_indian_comoro = 0x7f0d01a7;
        public static final int joda_time_android_tzdata_indian_kerguelen = 0x7f0d01a8;
        public static final int joda_time_android_tzdata_indian_mahe = 0x7f0d01a9;
        public static final int joda_time_android_tzdata_indian_maldives = 0x7f0d01aa;
        public static final int joda_time_android_tzdata_indian_mauritius = 0x7f0d01ab;
        public static final int joda_time_android_tzdata_indian_mayotte = 0x7f0d01ac;
        public static final int joda_time_android_tzdata_indian_reunion = 0x7f0d01ad;
        public static final int joda_time_android_tzdata_met = 0x7f0d01ae;
        public static final int joda_time_android_tzdata_mst = 0x7f0d01af;
        public static final int joda_time_android_tzdata_mst7mdt = 0x7f0d01b0;
        /**
         * pacific_ starts at offset 0x1b1, which is 433, and has 39 entries ending with wallis at
         * 0x7f0d01d7. pago_pago sorts before palau because 'g' sorts below 'l' at the third
         * letter.
         */
        public static final int joda_time_android_tzdata_pacific_apia = 0x7f0d01b1;
        public static final int joda_time_android_tzdata_pacific_auckland = 0x7f0d01b2;
        public static final int joda_time_android_tzdata_pacific_bougainville = 0x7f0d01b3;
        public static final int joda_time_android_tzdata_pacific_chatham = 0x7f0d01b4;
        public static final int joda_time_android_tzdata_pacific_chuuk = 0x7f0d01b5;
        public static final int joda_time_android_tzdata_pacific_easter = 0x7f0d01b6;
        public static final int joda_time_android_tzdata_pacific_efate = 0x7f0d01b7;
        public static final int joda_time_android_tzdata_pacific_enderbury = 0x7f0d01b8;
        public static final int joda_time_android_tzdata_pacific_fakaofo = 0x7f0d01b9;
        public static final int joda_time_android_tzdata_pacific_fiji = 0x7f0d01ba;
        public static final int joda_time_android_tzdata_pacific_funafuti = 0x7f0d01bb;
        public static final int joda_time_android_tzdata_pacific_galapagos = 0x7f0d01bc;
        public static final int joda_time_android_tzdata_pacific_gambier = 0x7f0d01bd;
        public static final int joda_time_android_tzdata_pacific_guadalcanal = 0x7f0d01be;
        public static final int joda_time_android_tzdata_pacific_guam = 0x7f0d01bf;
        public static final int joda_time_android_tzdata_pacific_honolulu = 0x7f0d01c0;
        public static final int joda_time_android_tzdata_pacific_johnston = 0x7f0d01c1;
        public static final int joda_time_android_tzdata_pacific_kiritimati = 0x7f0d01c2;
        public static final int joda_time_android_tzdata_pacific_kosrae = 0x7f0d01c3;
        public static final int joda_time_android_tzdata_pacific_kwajalein = 0x7f0d01c4;
        public static final int joda_time_android_tzdata_pacific_majuro = 0x7f0d01c5;
        public static final int joda_time_android_tzdata_pacific_marquesas = 0x7f0d01c6;
        public static final int joda_time_android_tzdata_pacific_midway = 0x7f0d01c7;
        public static final int joda_time_android_tzdata_pacific_nauru = 0x7f0d01c8;
        public static final int joda_time_android_tzdata_pacific_niue = 0x7f0d01c9;
        public static final int joda_time_android_tzdata_pacific_norfolk = 0x7f0d01ca;
        public static final int joda_time_android_tzdata_pacific_noumea = 0x7f0d01cb;
        public static final int joda_time_android_tzdata_pacific_pago_pago = 0x7f0d01cc;
        public static final int joda_time_android_tzdata_pacific_palau = 0x7f0d01cd;
        public static final int joda_time_android_tzdata_pacific_pitcairn = 0x7f0d01ce;
        public static final int joda_time_android_tzdata_pacific_pohnpei = 0x7f0d01cf;
        public static final int joda_time_android_tzdata_pacific_port_moresby = 0x7f0d01d0;
        public static final int joda_time_android_tzdata_pacific_rarotonga = 0x7f0d01d1;
        public static final int joda_time_android_tzdata_pacific_saipan = 0x7f0d01d2;
        public static final int joda_time_android_tzdata_pacific_tahiti = 0x7f0d01d3;
        public static final int joda_time_android_tzdata_pacific_tarawa = 0x7f0d01d4;
        public static final int joda_time_android_tzdata_pacific_tongatapu = 0x7f0d01d5;
        public static final int joda_time_android_tzdata_pacific_wake = 0x7f0d01d6;
        public static final int joda_time_android_tzdata_pacific_wallis = 0x7f0d01d7;
        /**
         * pst8pdt and wet are the last two zone-like single-token names. They sort after every
         * pacific_ entry because "ps" sorts above "pa", and 'w' sorts after 'p'. Their values are
         * 0x7f0d01d8 and 0x7f0d01d9.
         */
        public static final int joda_time_android_tzdata_pst8pdt = 0x7f0d01d8;
        public static final int joda_time_android_tzdata_wet = 0x7f0d01d9;
        /**
         * Final entry, whose name breaks the region-and-city pattern of the others. It sorts after
         * "wet" because 'z' is the highest lowercase letter. Its value 0x7f0d01da is the largest
         * here: offset 474, or decimal 2,131,558,874. With offsets 0 through 474, the class holds
         * 475 constants.
         */
        public static final int joda_time_android_tzdata_zoneinfomap = 0x7f0d01da;
    }
}
