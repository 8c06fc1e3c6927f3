/*
 * Generates bytecode with BCEL that adds one setter and one getter per configured property name to
 * a class being built. Each generated method only forwards to the class's own setProperty(String,
 * Object) or getProperty(String), with the property name pushed as a string constant. extendClass
 * takes the class name and constant pool from the ClassGen once, shares one InstructionFactory for
 * all names, and adds both methods for each name in iteration order.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.Collection;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Implementation of ClassExtender which adds set<propertyname>/get<propertyname>
 * methods that delegate to the setProperty/getProperty of the concrete wrapper class
 *
 * setProperty(String,Object)/getProperty(String) must already be provided by the wrapper class.
 */
public class PropertiesExtender implements ClassExtender {
    
    // The list of property names
    private Collection<String> propertyNames;
    
    /**
     * The collection is stored as given and read each time extendClass runs, so later changes to
     * it affect later extensions.
     */
    public PropertiesExtender(Collection<String> propertyNames) {
        this.propertyNames = propertyNames;
    }

    /**
     * {@inheritDoc}
     */
    public void extendClass(ClassGen classGen) {
        String className = classGen.getClassName();
    
        ConstantPoolGen constantPoolGen = classGen.getConstantPool();
        InstructionFactory instructionFactory =
            new InstructionFactory(classGen, constantPoolGen);
        // Names are used as written after "set"/"get", with no capitalization. For example,
        // "Color" yields setColor and getColor, while "color" yields setcolor and getcolor.
        for (String propertyName: propertyNames) {
            createSetter(classGen, constantPoolGen,instructionFactory, className, propertyName);
            createGetter(classGen, constantPoolGen, instructionFactory, className, propertyName);
        }
    }
    
    
    private void createSetter(ClassGen classGen, ConstantPoolGen constantPoolGen, 
                              InstructionFactory instructionFactory, String className, String propertyName) {
        InstructionList  il    = new InstructionList();
        // Declares public void set<name>(Object arg0), owned by the class being generated and
        // sharing its constant pool.
        MethodGen method =
            new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[]{Type.OBJECT},
                          new String[]{ "arg0" }, "set" + propertyName, className, il, constantPoolGen);
        
        // Slot 0 is this and slot 1 is arg0. The stack becomes this, the name constant, arg0,
        // matching setProperty(String, Object). The result is the same as setX(arg0) calling
        // setProperty("X", arg0).
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(new PUSH(constantPoolGen, propertyName));
        il.append(InstructionFactory.createLoad(Type.OBJECT, 1));  
        // INVOKEVIRTUAL is resolved against the generated class itself, so that class or a
        // superclass must declare setProperty with exactly this signature or the call fails at
        // link time.
        il.append(instructionFactory.createInvoke(className,"setProperty",Type.VOID,
            new Type[]{ Type.STRING,Type.OBJECT }, Constants.INVOKEVIRTUAL));
        
        il.append(InstructionFactory.createReturn(Type.VOID));

        // Computed from the instructions: a stack of 3 for this, name and argument, and 2 locals
        // for this and arg0.
        method.setMaxStack();
        method.setMaxLocals();
        classGen.addMethod(method.getMethod());
        // The compiled Method has already been taken from the MethodGen, so the instruction list
        // can be released.
        il.dispose();
    }
    
    private void createGetter(ClassGen classGen, ConstantPoolGen constantPoolGen, 
                              InstructionFactory instructionFactory, String className, String propertyName) {
        InstructionList  il    = new InstructionList();
        // Declares public Object get<name>() with no parameters.
        MethodGen method =
            new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT, Type.NO_ARGS,
                          new String[]{}, "get" + propertyName, className, il, constantPoolGen);
        
        // Stack becomes this and the name constant, then getProperty's result is returned, the
        // same as getX() returning getProperty("X"). The max stack is 2 and the max locals is 1.
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(new PUSH(constantPoolGen, propertyName));
        il.append(instructionFactory.createInvoke(className,"getProperty",Type.OBJECT,
            new Type[]{ Type.STRING }, Constants.INVOKEVIRTUAL));
        
        il.append(InstructionFactory.createReturn(Type.OBJECT));

        method.setMaxStack();
        method.setMaxLocals();
        classGen.addMethod(method.getMethod());
        il.dispose();
    }
}
