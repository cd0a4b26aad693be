/*
 * Declares 38 int constants, stateCode1 through stateCode38, each equal to its own number. As
 * interface fields they are implicitly public, static and final, so any implementing class can use
 * them unqualified and as case labels.
 */
package com.fenvedex;

public interface StateCodes
{
  int stateCode1 = 1;
  int stateCode2 = 2;
  int stateCode3 = 3;
  int stateCode4 = 4;
  int stateCode5 = 5;
  int stateCode6 = 6;
  int stateCode7 = 7;
  int stateCode8 = 8;
  int stateCode9 = 9;
  int stateCode10 = 10;
  int stateCode11 = 11;
  int stateCode12 = 12;
  int stateCode13 = 13;
  int stateCode14 = 14;
  int stateCode15 = 15;
  int stateCode16 = 16;
  int stateCode17 = 17;
  int stateCode18 = 18;
  int stateCode19 = 19;
  int stateCode20 = 20;
  int stateCode21 = 21;
  int stateCode22 = 22;
  int stateCode23 = 23;
  int stateCode24 = 24;
  int stateCode25 = 25;
  int stateCode26 = 26;
  int stateCode27 = 27;
  int stateCode28 = 28;
  int stateCode29 = 29;
  int stateCode30 = 30;
  int stateCode31 = 31;
  int stateCode32 = 32;
  int stateCode33 = 33;
  int stateCode34 = 34;
  int stateCode35 = 35;
  int stateCode36 = 36;
  int stateCode37 = 37;
  int stateCode38 = 38;
}
