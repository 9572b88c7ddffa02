// Stand-in for Openfire: connects to the JDBC URL of the setting database.defaultProvider.serverURL.
package org.jivesoftware.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jivesoftware.util.JiveGlobals;

public class DbConnectionManager
{
    public static Connection getConnection() throws SQLException
    {
        // Opens a fresh DriverManager connection on each call; Openfire instead takes one from its
        // configured connection provider.
        return DriverManager.getConnection(JiveGlobals.getProperty("database.defaultProvider.serverURL"));
    }

    public static void closeConnection(Connection connection)
    {
        try
        {
            connection.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }
}
