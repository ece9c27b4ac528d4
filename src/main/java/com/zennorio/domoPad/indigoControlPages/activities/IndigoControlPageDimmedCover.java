package com.zennorio.domoPad.indigoControlPages.activities;

import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;

// SHELL: to be written in full (issue 6)
public class IndigoControlPageDimmedCover extends IndigoDroidActivity {
}
