package com.belvelia.fragmentparam;

public class CellRecord {
}
