package com.miremex.database;

import com.healthmarketscience.jackcess.CryptCodecProvider;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import net.ucanaccess.jdbc.JackcessOpenerInterface;

import java.io.File;
import java.io.IOException;

/**
 * Opens the Access files of the UCanAccess driver (named by the Access URL of
 * com.miremex.engine.database.DatabaseDescriptorFactory) with a codec that reads files with and without a password.
 */
public class CryptCodecOpener implements JackcessOpenerInterface {

    @Override
    public Database open(File file, String password) throws IOException {
        return new DatabaseBuilder(file).setCodecProvider(new CryptCodecProvider(password)).open();
    }
}
