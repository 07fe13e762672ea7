package com.belvelia.fragmentparam;

public class ServingCellParams {
}
