/*
 * Names three database kinds; toString gives each constant's name in lower case, so MSSQL prints
 * as "mssql".
 */
package com.belnoren.security.apis.common.dao;

/***********************************************************************
 * <p>
 * Database Type
 * </p>
 ***********************************************************************/

public enum DatabaseType
{
    ORACLE,
    MSSQL,
    DB2;

    @Override
    public String toString()
    {
        return super.toString().toLowerCase();
    }

}
