/*
 * Numbers value kinds from 1 to 16; none of them is 0, which ObjectDbInfo.forName returns for no
 * match.
 */
package com.fenvedex;

public interface TypeCodes
{
  int typeByte = 1;
  int typeChar = 2;
  int typeShort = 3;
  int typeInt = 4;
  int typeLong = 5;
  int typeFloat = 6;
  int typeDouble = 7;
  int typeBigInteger = 8;
  int typeBigDecimal = 9;
  int typeString = 10;
  int typeDate = 11;
  int typeBoolean = 12;
  int typeObject = 13;

  int typeCode14 = 14;
  int typeCode15 = 15;
  int typeCode16 = 16;
}
