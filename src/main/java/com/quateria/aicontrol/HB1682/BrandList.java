package com.quateria.aicontrol.HB1682;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * The TV brands by IR type key ("atv", "ctv"), read from brands.json beside this class.
 */
public class BrandList {

    public Map<String, List<Brand>> AllBrand = new Gson().fromJson(
            new InputStreamReader(BrandList.class.getResourceAsStream("brands.json")),
            new TypeToken<Map<String, List<Brand>>>(){}.getType());
}
