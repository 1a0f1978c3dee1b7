/*
 * Maps a 1-based state number to the array resource listing that state's cities. The 34 cases
 * follow the alphabetical order of the resource names, so a caller's numbering must use the same
 * order.
 */
package com.dalnoren.dealioandroidapp.api;

import com.dalnoren.dealioandroidapp.R;

/**
 * Returns the city array resource ID for a given state index; unknown indexes fall back to Bali.
 */
public class CityArrays {
    /**
     * The value 1 and every value outside 1..34 return the same cities_bali array. Example: 0, 35
     * and -1 all give the Bali list, so from the result a caller cannot tell an unknown index from
     * a real choice of state 1.
     */
    public static int getCitiesArrayId(int stateId) {
        switch (stateId) {
            case 1: return R.array.cities_bali;
            case 2: return R.array.cities_bangka_belitung;
            case 3: return R.array.cities_banten;
            case 4: return R.array.cities_bengkulu;
            case 5: return R.array.cities_di_yogyakarta;
            case 6: return R.array.cities_dki_jakarta;
            case 7: return R.array.cities_gorontalo;
            case 8: return R.array.cities_jambi;
            case 9: return R.array.cities_jawa_barat;
            case 10: return R.array.cities_jawa_tengah;
            case 11: return R.array.cities_jawa_timur;
            case 12: return R.array.cities_kalimantan_barat;
            case 13: return R.array.cities_kalimantan_selatan;
            case 14: return R.array.cities_kalimantan_tengah;
            case 15: return R.array.cities_kalimantan_timur;
            case 16: return R.array.cities_kalimantan_utara;
            case 17: return R.array.cities_kepulauan_riau;
            case 18: return R.array.cities_lampung;
            case 19: return R.array.cities_maluku;
            case 20: return R.array.cities_maluku_utara;
            case 21: return R.array.cities_nanggroe_aceh_darussalam_nad;
            case 22: return R.array.cities_nusa_tenggara_barat_ntb;
            case 23: return R.array.cities_nusa_tenggara_timur_ntt;
            case 24: return R.array.cities_papua;
            case 25: return R.array.cities_papua_barat;
            case 26: return R.array.cities_riau;
            case 27: return R.array.cities_sulawesi_barat;
            case 28: return R.array.cities_sulawesi_selatan;
            case 29: return R.array.cities_sulawesi_tengah;
            case 30: return R.array.cities_sulawesi_tenggara;
            case 31: return R.array.cities_sulawesi_utara;
            case 32: return R.array.cities_sumatera_barat;
            case 33: return R.array.cities_sumatera_selatan;
            case 34: return R.array.cities_sumatera_utara;
        }
        return R.array.cities_bali;
    }
}
