package com.gardevik.gys.rest.client.example;

import com.gardevik.gys.rest.client.data.Result;
import com.gardevik.gys.rest.client.impl.GysRestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads files through the library. Arguments: licence file, module name, then the files; each
 * file's key is its name.
 */
public class GysRestClientExample {

    public static void main(String[] args) throws Exception {
        GysRestClient client = GysRestClient.getInstance(args[0]);
        Map<String, byte[]> filesMap = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            Path file = Paths.get(args[i]);
            filesMap.put(file.getFileName().toString(), Files.readAllBytes(file));
        }
        Result result = client.uploadFile(args[1], filesMap);
        System.out.println(result);
    }
}
