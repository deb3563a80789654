/*
 * Displays the current value of one model element of its owning Presentable, along with any
 * time-plot data sets attached to it, as SVG attributes. The constructor uses reflection once to
 * resolve the data sets, their display labels and a units suffix. `collectSVGAttributes` sends the
 * name, the editability hint and the data set labels only when geometry is dirty, and sends the
 * info text and the data only when they changed since the last send. `executeUserAction` handles
 * "close" and "setvalue" messages, writing the parsed value back through a public setter or,
 * failing that, the field.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Dimension;
import com.miremex.engine.HyperArray;
import com.miremex.engine.IUnits;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.analysis.DataSet;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.PresentationUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Shape that visualizes value of a specified model field or time plot, if the field is attached to an array of time plots.
 *
 */
public class ShapeInspect extends Shape {
    
    private static final long serialVersionUID = -4463364440627418093L;
    
    @MireMexCustomSerialization
    private transient Presentable presentable;
    
    private final String elementName;
    
    private final String unitsSuffix;
    
    /**
     * Holds the info text from the last send so an unchanged value is not resent; being transient,
     * it is null after deserialization, so the first call sends info.
     */
    private transient String lastInfo;
    
    @MireMexCustomSerialization
    private final transient DataSet[] dataSets;
    
    /**
     * Holds one label per data set, in the same order as `dataSets`; entries stay null when label
     * building fails and are later shown as "?".
     */
    private final String[] datasetNames;
    
    /**
     * Holds the sum of all data set versions at the last send; the initial -1 stands for nothing
     * sent yet.
     */
    private transient long lastDataVersion = -1;
    
    ShapeInspect(Presentable owner, String _elementName) {
        
        this.presentable = owner;
        
        this.elementName = _elementName;
        
        this.publicAccess = false;
        
        // datasets
        Object dataSetObj = null;
        // Data sets are read from the field named "_ds_" plus the element name; any failure is
        // swallowed and leaves `dataSetObj` null, which yields an empty array below.
        try {
            dataSetObj = EngineUtilities.getFieldValue(owner, "_ds_" + _elementName);
        } catch (Exception xcp) {
        }
        // A single DataSet is wrapped in a one-element array, while an array is used as is;
        // anything else gives zero data sets, and the data block in `collectSVGAttributes` is then
        // skipped.
        if (dataSetObj instanceof DataSet) {
            this.dataSets = new DataSet[]{(DataSet) dataSetObj};
        } else if (dataSetObj instanceof DataSet[]) {
            this.dataSets = (DataSet[]) dataSetObj;
        } else {
            this.dataSets = new DataSet[0];
        }
        
        // dataset names
        {
            this.datasetNames = new String[dataSets.length];
            // With exactly one data set the label is just the element name; with zero the else
            // branch builds nothing because its loop runs no times.
            if (dataSets.length == 1)
                this.datasetNames[0] = _elementName;
            else {
                try {
                    Object fieldValue = EngineUtilities.getFieldValue(owner, _elementName);
                    if (fieldValue instanceof HyperArray) {
                        StringBuilder sb = new StringBuilder(_elementName);
                        Dimension[] dims = ((HyperArray) fieldValue).getDimensions();
                        // Each flat index is decoded digit by digit with the first dimension
                        // varying fastest; e.g. with sizes 2 and 3, flat index 3 gives position
                        // 3%2=1, then 1%3=1, so the label is name[pos1,pos1] using each
                        // dimension's index names.
                        for (int idxFlat=0; idxFlat<dataSets.length; ++idxFlat) {
                            int idx = idxFlat;
                            sb.append('[');
                            for (int i=0; i<dims.length; ++i) {
                                Dimension dim = dims[i];
                                int idxND = idx % dim.size();
                                sb.append(dim.getIndexNameByPosition(idxND));
                                if (i + 1 < dims.length) {
                                    sb.append(',');
                                }
                                idx /= dim.size();
                            }
                            sb.append(']');
                            this.datasetNames[idxFlat] = sb.toString();
                            // Truncating back to the element name lets one builder serve every
                            // label.
                            sb.delete(_elementName.length(), sb.length());
                        }
                    }
                } catch (Exception xcp) {
                    // ignore
                }
            }
        }
        
        // info suffix
        String unitsStr = null;
        try {
            // A units suffix is built only for numeric fields, using a getter named "getUnitsOf_"
            // plus the element name; a null units object or any failure leaves the suffix null.
            if (EngineUtilities.isNumericType(EngineUtilities.findField(owner, _elementName).getType())) {
                Method getUnitsMHandle = EngineUtilities.findMethod(owner, "getUnitsOf_" + elementName, new Class[0]);
                IUnits units = (IUnits) getUnitsMHandle.invoke(owner);
                // For example, units named "meter" give the suffix " : meter".
                unitsStr = units != null ? " : " + units.getName() : null;
            }
        } catch (Exception xcp) {
            // ignore
        }
        this.unitsSuffix = unitsStr;
    }
    
    String getElementName() {
        return elementName;
    }
    
    @Override
    @MireMexInternalAPI
    public void executeUserAction(String msg) {
        
        // A message starting with "close" removes this shape from its group; any message not
        // starting with "setvalue " is ignored.
        if (msg.startsWith("close")) {
            
            getGroup().remove(this);
            return;
            
        } else if (!msg.startsWith("setvalue ")) {
            
            return;
        }
        
        // The text after the prefix is the raw value, e.g. "setvalue 3.5" yields "3.5".
        String val = msg.substring("setvalue ".length());
        
        // The descriptor whose name matches supplies the value type, which drives parsing.
        ModelElementDescriptorUtils[] elems = presentable.getModelElementsShape().getElementDescriptors();
        for (ModelElementDescriptorUtils elem : elems) {
            if (elem.name.equals(elementName)) {
                
                Class<?> varType = elem.readValueType(presentable);
                Object varVal = EngineUtilities.parseValue(varType, val);
                
                // 1) try setting using a setter
                try {
                    
                    // The setter is looked up with exactly `varType` as its parameter; a
                    // non-public or static setter is rejected by throwing, which falls through to
                    // writing the field.
                    Method setterMHandle = EngineUtilities.findMethod(presentable, "set_" + elementName, new Class[]{varType});
                    
                    int modifiersSetter = setterMHandle.getModifiers();
                    if (!Modifier.isPublic(modifiersSetter) || Modifier.isStatic(modifiersSetter)) {
                        throw new Exception();
                    }
                    setterMHandle.invoke(presentable, varVal);
                    
                } catch (Throwable thr) {
                    
                    // 2) try setting the field
                    try {
                        
                        // If the setter route fails, the field is written directly; any failure
                        // here is swallowed, so the action then has no effect.
                        EngineUtilities.setFieldValue(presentable, elementName, varVal);
                        
                    } catch (Throwable thr2) {
                        // ignore
                    }
                }
                
                // Only the first descriptor with a matching name is used.
                break;
            }
        }
    }
    
    @Override
    public boolean contains(double x, double y) {
        // This shape is never hit, so pointer tests never select it.
        return false;
    }
    
    @Override
    protected String getSVGTag() {
        return "ShapeInspect";
    }
    
    @Override
    protected void collectSVGAttributes(List<String> tmp_attributeNames, List<String> tmp_attributes, boolean dirtyAll) {
        
        super.collectSVGAttributes(tmp_attributeNames, tmp_attributes, dirtyAll);
        
        // From here on `dirtyAll` means geometry is dirty, whatever value was passed in; the
        // passed value was only forwarded to super.
        dirtyAll = this.isDirty(PresentationUtils.DIRTY_GEOMETRY);
        
        if (dirtyAll) {
            
            // model element name
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "name", this.elementName);
            
            // editability
            ModelElementDescriptorUtils[] elems = presentable.getModelElementsShape().getElementDescriptors();
            for (ModelElementDescriptorUtils elem : elems) {
                if (elem.name.equals(elementName)) {
                    // Only static parameters, variables and stocks get an editability hint:
                    // number, string or boolean by type, and other types get no attribute.
                    if (elem.type == ModelElementTypeUtils.PARAMETER_STATIC || elem.type == ModelElementTypeUtils.VARIABLE || elem.type == ModelElementTypeUtils.STOCK) {
                        Class<?> varType = elem.readValueType(presentable);
                        if (varType != null) {
                            String editableAs = null;
                            if (EngineUtilities.isNumericType(varType)) {
                                editableAs = "number";
                            } else if (varType.equals(String.class)) {
                                editableAs = "string";
                            } else if (varType.equals(Boolean.TYPE) || varType.equals(Boolean.class)) {
                                editableAs = "boolean";
                            }
                            if (editableAs != null) {
                                PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "editable-as", editableAs);
                            }
                        }
                    }
                    // The search stops at the first name match, whether or not a hint was added.
                    break;
                }
            }
            
            // Labels are joined with a trailing space after each, and null or empty labels become
            // "?"; e.g. ["x[a]", null] gives "x[a] ? ".
            StringBuilder sb = new StringBuilder();
            for (String s : this.datasetNames) {
                sb.append(s != null && !s.equals("") ? s : "?").append(" ");
            }
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "dataset-names", sb.toString());
        }
        
        // info
        String info;
        // Info is read fresh from the field on every call, and any read or formatting failure
        // shows "Info n/a".
        try {
            Object val = EngineUtilities.getFieldValue(presentable, elementName);
            info = Utilities.inspectOf(val);
            if (this.unitsSuffix != null)
                info += this.unitsSuffix;
        } catch (Exception xcp) {
            info = "Info n/a";
        }
        // Info is sent when geometry is dirty or when the text differs from the last text sent.
        if (dirtyAll || !info.equals(lastInfo)) {
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "info", info);
            lastInfo = info;
        }
        
        // data
        if (this.dataSets.length > 0) {
            // Data set versions are summed and compared with the sum stored at the last send, e.g.
            // versions 4 and 7 give 11.
            long newDataVer = 0;
            for (DataSet ds : this.dataSets) {
                newDataVer += ds.getVersion();
            }
            if ((newDataVer != this.lastDataVersion) || dirtyAll) {
                
                StringBuilder allDeltas = new StringBuilder();
                for (DataSet ds : this.dataSets) {
                    // Each data set returns its delta and marks itself synced, so a delta is
                    // consumed once; the argument is false when geometry is dirty.
                    String newDelta = ds.getSVGDeltaAndMarkSynced(!dirtyAll);
                    allDeltas.append(newDelta);
                    allDeltas.append(" ");
                }
                PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "data", allDeltas.toString());
                // Storing the sum keeps the next call from resending until some version changes.
                this.lastDataVersion = newDataVer;
            }
        }
    }
}
